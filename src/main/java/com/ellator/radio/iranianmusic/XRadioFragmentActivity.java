/*
 * A generic base activity whose subclass supplies the view binding and fills in the empty hook
 * methods. onCreate builds the binding, rebuilds the detail-screen stack from tags saved in
 * onSaveInstanceState, runs the setup hooks, and registers a connectivity receiver that turns
 * network changes into hook calls. Detail fragments are pushed by adding one to a container and
 * hiding the one beneath it; back presses pop them and backToHome clears them. The sleep timer
 * ticks once a second on the main handler, broadcasting the time left through
 * RadioPlaybackService, and sends STOP to the service when it runs out.
 */
package com.ellator.radio.iranianmusic;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.ellator.radio.iranianmusic.ypylibs.fragment.YPYFragment;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AdManager;
import unnamed.DataManager;
import unnamed.DeviceUtils;
import unnamed.IntentUtils;
import unnamed.PlaybackState;
import unnamed.SearchListener;
import unnamed.SettingsPrefs;
import unnamed.Station;

/**
 * Base of both screens: inflates the binding, keeps the stack of detail screens in the container,
 * follows connectivity, and offers the toolbar, theme, search, sleep timer, sharing and rating.
 */
public abstract class XRadioFragmentActivity<T extends ViewBinding> extends AppCompatActivity {
    /**
     * Index 0 is the Off choice. The other entries are the minutes offered in the sleep dialog,
     * indexed by the chosen item.
     */
    private static final int[] SLEEP_MINUTES = {0, 5, 15, 30, 60};
    /**
     * The Bundle key under which the stack's fragment tags are saved, bottom first.
     */
    private static final String KEY_STACK_TAGS = "detail_stack_tags";

    protected T binding;
    protected View rootLayout;
    /**
     * Null on a first start.
     */
    protected Bundle savedInstance;
    public DataManager dataManager;
    /**
     * Detail screens over the tabs, bottom first. Rebuilt from the saved tags after recreation.
     */
    protected ArrayList<Fragment> fragmentStack = new ArrayList<>();
    protected SearchView searchView;
    protected Drawable backDrawable;
    /**
     * The interstitial stand-in; null while ads are disabled.
     */
    public AdManager interstitialAd;
    private boolean optionsMenuEnabled = true;
    /**
     * Set by onPause, so onResume can tell a return from the first resume.
     */
    private boolean paused;
    /**
     * The last known connectivity, so repeated broadcasts for the same state call no hook.
     */
    private boolean offline;
    /**
     * The last dialog shown by this class. While it is showing, back presses are ignored.
     */
    private Dialog activeDialog;
    /**
     * A deadline on the elapsedRealtime clock, which keeps counting in deep sleep and ignores
     * changes to the wall clock.
     */
    private long sleepEndTime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable sleepTick = new Runnable() {
        @Override
        public void run() {
            // The time left is recomputed from the deadline on each tick, so late ticks do not
            // make the countdown drift.
            long left = sleepEndTime - SystemClock.elapsedRealtime();
            if (left > 0) {
                RadioPlaybackService.sendPlayerBroadcast(XRadioFragmentActivity.this,
                        ".action.ACTION_UPDATE_SLEEP_MODE", left);
                handler.postDelayed(this, 1000);
            } else {
                // When time runs out, screens receive 0 and the service is told to stop playback.
                cancelSleepTimer();
                sendServiceAction(".action.ACTION_STOP");
            }
        }
    };

    /**
     * Offline calls onConnectionLost once; the next online event calls onConnectionRestored.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = DeviceUtils.isOnline(context);
            if (!online && !offline) {
                offline = true;
                onConnectionLost();
            } else if (online && offline) {
                offline = false;
                onConnectionRestored();
            }
        }
    };

    /**
     * Called once in onCreate, before setContentView; the result becomes the content view.
     */
    protected abstract T createBinding();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstance = savedInstanceState;
        dataManager = DataManager.getInstance(this);
        // Ads start enabled; setAdsEnabled(false) can switch them off later.
        setAdsEnabled(true);
        binding = createBinding();
        rootLayout = binding.getRoot();
        setContentView(rootLayout);
        // The standard AppCompat back arrow, which initToolbar uses as the up indicator.
        backDrawable = AppCompatResources.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        // After recreation the fragment manager has already re-added the detail fragments. Here
        // only the stack's order is rebuilt by tag, and any tag that no longer resolves is
        // skipped.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(KEY_STACK_TAGS) != null) {
            for (String tag : savedInstanceState.getStringArrayList(KEY_STACK_TAGS)) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    fragmentStack.add(fragment);
                }
            }
        }
        // The hooks run after the stack is restored, so they can see the restored detail screens.
        setupViews();
        setupUi();
        // Right-to-left layouts get two extra hooks, one to adjust gravity and one to mirror the
        // layout.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            applyLayoutGravity();
            mirrorLayout();
        }
        // The starting state is read directly, so the broadcast that arrives right after
        // registering calls no hook unless the state really differs.
        offline = !DeviceUtils.isOnline(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected void setupViews() {
    }

    public void setupUi() {
    }

    public void applyLayoutGravity() {
    }

    public void mirrorLayout() {
    }

    public void onActivityPause() {
    }

    public void onStopActivity() {
    }

    public void onResumeFromPause() {
    }

    public void onConnectionLost() {
    }

    public void onConnectionRestored() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The finishing hooks run while the activity pauses on its way out, not on an ordinary
        // pause.
        if (isFinishing()) {
            onActivityPause();
            onStopActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate; runs on every later one.
        if (paused) {
            paused = false;
            onResumeFromPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tags are saved bottom first, matching the order onCreate reads them back.
        ArrayList<String> tags = new ArrayList<>();
        for (Fragment fragment : fragmentStack) {
            tags.add(fragment.getTag());
        }
        outState.putStringArrayList(KEY_STACK_TAGS, tags);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick means the sleep timer ends with the activity. The receiver is
        // unregistered to match its registration in onCreate.
        clearPendingTasks();
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * Back is ignored while a dialog is up; otherwise the screen undoes one step or leaves.
     */
    @Override
    public void onBackPressed() {
        if (hasActiveOverlay()) {
            return;
        }
        // When handleBackPress has nothing left to undo, the default back handling runs.
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key, including the dialog check.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While disabled, the menu is not shown, whatever was prepared for it.
        return optionsMenuEnabled && super.onPrepareOptionsMenu(menu);
    }

    public boolean isPlayerRunning() {
        // Reads the session flag that play sets; releasing the player alone does not clear it.
        return PlaybackState.getInstance().isActive();
    }

    public void sendServiceAction(String action) {
        Intent intent = new Intent(this, RadioPlaybackService.class);
        // Callers pass the suffix, for example ".action.ACTION_STOP". The package name is
        // prepended to match the prefix onStartCommand expects.
        intent.setAction(getPackageName() + action);
        startService(intent);
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void initToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(backDrawable);
        }
    }

    /**
     * 0 leaves the toolbar transparent, so the app bar's own colour shows.
     */
    public void setToolbarColor(int color) {
        // Looked up by id, so a layout without a toolbar view is skipped.
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setActionBarTitle(int resId) {
        setActionBarTitleText(getString(resId));
    }

    public void setActionBarTitleText(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void updateTheme() {
        // Running setupViews again is how a theme change reaches the views.
        setupViews();
    }

    /**
     * A stored theme colour made opaque; 0 stays 0, meaning no theme colour is set.
     */
    public int getThemeColor(int value) {
        // Sets the alpha byte to FF: 0x336699 becomes 0xFF336699.
        return value == 0 ? 0 : (value | 0xFF000000);
    }

    public GradientDrawable createGradient(int startColor, int cornerRadius, int endColor) {
        // The two colours run from left to right.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{startColor, endColor});
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    public void addDetailFragment(String tag, int containerId, String className, int transition, Bundle args) {
        // The new screen opens over whatever is on top of the stack, and that screen is hidden.
        pushDetailFragment(tag, containerId, className, getCurrentFragmentTag(), args, transition);
    }

    public void addDetailFragmentOver(String tag, int containerId, String className, String overTag, Bundle args) {
        pushDetailFragment(tag, containerId, className, overTag, args, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * The screen under overTag is hidden, so only the new one shows in the container.
     */
    private void pushDetailFragment(String tag, int containerId, String className, String overTag, Bundle args,
                                    int transition) {
        // Built by class name through the fragment factory. The tag given here is what lets
        // onCreate find the fragment again after recreation.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setTransition(transition);
        Fragment over = (overTag != null) ? getSupportFragmentManager().findFragmentByTag(overTag) : null;
        if (over != null) {
            ft.hide(over);
        }
        // Committed at once, so the fragment exists before it joins the stack and
        // getCurrentFragmentTag reads its tag. Allowing state loss keeps a push after
        // onSaveInstanceState from throwing.
        ft.add(containerId, fragment, tag).commitNowAllowingStateLoss();
        fragmentStack.add(fragment);
    }

    public String getCurrentFragmentTag() {
        // Null when no detail screen is open, so the first push hides nothing.
        return fragmentStack.isEmpty() ? null : fragmentStack.get(fragmentStack.size() - 1).getTag();
    }

    /**
     * Pops the top detail screen while another stays under it; the last one is left for
     * backToHome, so the screen can leave its detail mode too.
     */
    public boolean handleBackPress() {
        if (fragmentStack.size() <= 1) {
            return false;
        }
        // The top screen is removed and the one below is shown in a single transaction. That
        // screen's title is restored when it is a YPYFragment.
        Fragment top = fragmentStack.remove(fragmentStack.size() - 1);
        Fragment under = fragmentStack.get(fragmentStack.size() - 1);
        getSupportFragmentManager().beginTransaction().remove(top).show(under).commitNowAllowingStateLoss();
        if (under instanceof YPYFragment) {
            setActionBarTitleText(((YPYFragment) under).getScreenName());
        }
        return true;
    }

    /**
     * Removes every detail screen; true when there was one.
     */
    public boolean backToHome() {
        if (fragmentStack.isEmpty()) {
            return false;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // All detail screens go in one transaction, including the hidden ones under the top.
        for (Fragment item : fragmentStack) {
            ft.remove(item);
        }
        ft.commitNowAllowingStateLoss();
        fragmentStack.clear();
        return true;
    }

    public boolean hasActiveOverlay() {
        return activeDialog != null && activeDialog.isShowing();
    }

    /**
     * Called after a station's favourite flag changed; screens refresh the lists that show it.
     */
    public void notifyFragments(int type, long id, boolean isFavorite) {
    }

    /**
     * The item must have a SearchView as its action view. Returning true from the query callbacks
     * marks them as handled; from the expand callbacks, it lets the item expand and collapse.
     */
    public void setupSearchView(Menu menu, int itemId, SearchListener listener) {
        MenuItem item = menu.findItem(itemId);
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.onSearchSubmit(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listener.onSearchChange(newText);
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                listener.onSearchOpen();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                listener.onSearchClose();
                return true;
            }
        });
    }

    public void showSleepTimerDialog() {
        String[] choices = new String[SLEEP_MINUTES.length];
        choices[0] = getString(R.string.title_off);
        // Starts at 1 because entry 0 holds the Off label.
        for (int i = 1; i < SLEEP_MINUTES.length; i++) {
            choices[i] = getString(R.string.format_minutes, SLEEP_MINUTES[i]);
        }
        activeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_sleep_mode)
                .setItems(choices, (dialog, which) -> {
                    // Any running countdown is cleared first, so a new choice replaces it and Off
                    // only clears it.
                    cancelSleepTimer();
                    if (which > 0) {
                        // For example, choice 2 is 15 minutes: the deadline is now plus 15 ×
                        // 60,000 = 900,000 ms. The long literal keeps the product in long
                        // arithmetic.
                        sleepEndTime = SystemClock.elapsedRealtime() + SLEEP_MINUTES[which] * 60_000L;
                        // Run once right away, so screens get the full time before the first
                        // one-second delay.
                        sleepTick.run();
                    }
                })
                .show();
    }

    /**
     * Stops the countdown and tells the screens that no sleep time is left.
     */
    public void cancelSleepTimer() {
        clearPendingTasks();
        // 0 means no timer; the player panel hides its sleep text for any value not above 0.
        RadioPlaybackService.sendPlayerBroadcast(this, ".action.ACTION_UPDATE_SLEEP_MODE", 0L);
    }

    public void clearPendingTasks() {
        handler.removeCallbacks(sleepTick);
    }

    /**
     * "mm:ss", rounded up, so a countdown shows its full length at the first tick.
     */
    public String formatTime(long millis) {
        // Adding 999 rounds up: 899,001 ms gives 900 s and shows 15:00, and 1 ms shows 00:01.
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public void shareText(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is always shown, titled with the same text as the subject.
        startActivity(Intent.createChooser(intent, title));
    }

    public void shareStation(Station station) {
        if (station != null) {
            shareText(station.getName(), getString(R.string.info_share_app, station.getName(), station.getStreamUrl()));
        }
    }

    public void showRatingDialog() {
        // Once Rate now has set the flag, the prompt is skipped. Later leaves the flag unset, so
        // the prompt can appear again.
        if (SettingsPrefs.isRated(this)) {
            return;
        }
        activeDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.title_rate_question)
                .setPositiveButton(R.string.title_rate_now, (dialog, which) -> {
                    IntentUtils.openUrl(this, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    SettingsPrefs.setRated(this, true);
                })
                .setNegativeButton(R.string.title_later, null)
                .show();
    }

    public void setAdsEnabled(boolean enabled) {
        // A null field means ads are off.
        interstitialAd = enabled ? AdManager.getInstance() : null;
    }

    public void setOptionsMenuEnabled(boolean enabled) {
        optionsMenuEnabled = enabled;
        // Invalidating makes onPrepareOptionsMenu run again with the new flag.
        invalidateOptionsMenu();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // There is nothing to hide when no view has focus.
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void selectTab(int index) {
        View pager = findViewById(R.id.view_pager);
        // Acts only when the layout has a ViewPager with this id.
        if (pager instanceof ViewPager) {
            ((ViewPager) pager).setCurrentItem(index);
        }
    }
}
