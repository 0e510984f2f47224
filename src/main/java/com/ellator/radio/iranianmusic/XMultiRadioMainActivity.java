/*
 * Main screen of a radio player. It builds a tabbed home (top chart, an optional discover tab,
 * favorites and an optional themes tab), a container for search and genre detail lists, and a
 * bottom-sheet player with a mini bar and a full drag-drop fragment. Player commands go out
 * through sendServiceAction. Player state comes back as broadcasts, which PlayerReceiver routes to
 * handlePlayerAction or updateCoverArt. The PlaybackState singleton holds the current station, the
 * playlist and the play and loading flags that both sides read. setupUi wires views, tabs and the
 * receiver, but the bottom sheet is only built on first window focus, and the connectionLost flag
 * gates player controls while offline.
 */
package com.ellator.radio.iranianmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.behavior.model.FixAppBarLayoutBehavior;
import com.behavior.model.YPYBottomSheetBehavior;
import com.google.ads.consent.ConsentInformation;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.ellator.radio.iranianmusic.fragment.FragmentDetailList;
import com.ellator.radio.iranianmusic.fragment.FragmentDragDrop;
import com.ellator.radio.iranianmusic.fragment.FragmentFavorite;
import com.ellator.radio.iranianmusic.fragment.FragmentGenre;
import com.ellator.radio.iranianmusic.fragment.FragmentTheme;
import com.ellator.radio.iranianmusic.fragment.FragmentTopChart;
import com.ellator.radio.iranianmusic.ypylibs.ads.AppOpenManager;
import com.ellator.radio.iranianmusic.ypylibs.fragment.YPYFragment;
import com.ellator.radio.iranianmusic.ypylibs.fragment.YPYFragmentAdapter;

import java.util.ArrayList;

import unnamed.CoverArtInfo;
import unnamed.Genre;
import unnamed.IntentUtils;
import unnamed.ImageUtils;
import unnamed.MainBinding;
import unnamed.PlaybackState;
import unnamed.AdManager;
import unnamed.RadioItem;
import unnamed.SearchListener;
import unnamed.Session;
import unnamed.Callback;
import unnamed.DeviceUtils;
import unnamed.Station;
import unnamed.StreamInfo;
import unnamed.ViewHelper;
import unnamed.SettingsPrefs;

public class XMultiRadioMainActivity extends XRadioFragmentActivity<MainBinding> implements View.OnClickListener {
    /**
     * Set when the connection is lost during playback. While set and offline, player buttons and
     * playStation only show a connection toast. onConnectionRestored clears it and resumes playback.
     */
    public boolean connectionLost;
    /**
     * Key passed to Station.getImage to pick an image URL. It is taken from the session in
     * loadSessionData and stays null when there is no session.
     */
    public String imageKey;
    /**
     * Assigned only in setupBottomSheet, which runs from restorePlaybackState on the first window
     * focus. setBottomSheetVisible, collapseBottomSheetIfOpen, onKeyDown and
     * setBottomSheetHideable all dereference it, so they rely on that having happened.
     */
    private YPYBottomSheetBehavior<RelativeLayout> bottomSheet;
    /**
     * Source of the UI style and the discover and theme tab counts. When it is null,
     * applyTabColors uses style 0 and setupTabsAndPager uses the counts 5 and 3.
     */
    private StreamInfo appConfig;
    private Session session;
    /**
     * Non-null exactly while the receiver is registered. registerPlayerReceiver uses it as a guard
     * against registering twice, and onDestroy clears it after unregistering.
     */
    private PlayerReceiver playerReceiver;
    /**
     * Tab fragments in tab order. Tabs and fragments are added under the same discoverCount and
     * themeCount tests, so a tab's position is also its fragment's index here.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Kept so notifyFragments can update the top chart list directly.
     */
    private FragmentTopChart topChartFragment;
    /**
     * Kept so favorite changes can reload the favorites list.
     */
    private FragmentFavorite favoriteFragment;
    /**
     * Full player fragment, looked up by id in setupUi. It is null-checked everywhere because the
     * lookup may find nothing.
     */
    private FragmentDragDrop dragDropFragment;
    /**
     * Initial page. It is restored from the "view_pager_index" key that onSaveInstanceState
     * writes, and it picks the only fragment marked to load on start.
     */
    private int viewPagerIndex = 0;
    /**
     * Height of the collapsed player bar. The same value is used as bottom padding on the pager
     * and container so that content is not covered by the bar.
     */
    private int bigImageSize;
    /**
     * Ensures restorePlaybackState, and with it the bottom sheet setup, runs only on the first
     * focus change.
     */
    private boolean windowInitialized;
    /**
     * Counts calls to runWithInterstitial. Every third call is offered to the interstitial.
     */
    private int adCounter;

    @Override
    protected MainBinding createBinding() {
        return MainBinding.inflate(getLayoutInflater());
    }

    /**
     * Acts only when the sheet is not already expanded, so onExpanded fires once per expansion.
     * Turning off hideable stops the expanded sheet from being dragged straight to hidden.
     */
    private void expandBottomSheet() {
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (dragDropFragment != null) {
                dragDropFragment.onExpanded();
            }
            setBottomSheetHideable(false);
        }
    }

    /**
     * An empty query does nothing. If a search list is already on screen it just runs the new
     * query. Otherwise the stack is reset to home, search mode is entered and a new search detail
     * list is added.
     */
    private void openSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            hideKeyboard();
            FragmentDetailList fragment = (FragmentDetailList)
                    getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");
            if (fragment != null) {
                fragment.startSearch(query);
            } else {
                // Read before backToHome so the new list gets the session's paging permission.
                boolean allowMore = session != null && session.isAllowMore();

                // Clears any detail screens first, so the search list sits directly above home.
                backToHome();
                setActionBarTitle(R.string.title_search);
                setSearchMode(true);
                Bundle b = new Bundle();
                b.putInt("type", 8);
                b.putBoolean("allow_more", allowMore);
                b.putString("search_data", query);
                // The search list skips the cache and has refresh turned off.
                b.putBoolean("read_cache", false);
                b.putBoolean("allow_refresh", false);
                b.putString("name_screen", getString(R.string.title_search));
                addDetailFragment("TAG_FRAGMENT_DETAIL_SEARCH", R.id.container,
                        FragmentDetailList.class.getName(), 0, b);
            }
        }
    }

    /**
     * The favorites list reloads as a whole, while the player fragment updates only the entry with
     * the given id.
     */
    private void notifyFavoriteChanged(long id, boolean isFavorite) {
        if (favoriteFragment != null) {
            favoriteFragment.refreshList();
        }
        if (dragDropFragment != null) {
            dragDropFragment.notifyItemChanged(id, isFavorite);
        }
    }

    /**
     * Tap target for the mini player bar. It opens the full player.
     */
    private void onExpandClick(View view) {
        expandBottomSheet();
    }

    /**
     * Runs from the interstitial callback and passes straight through to applyPlayback.
     */
    private void startPlayback(Station station, ArrayList<Station> stations) {
        applyPlayback(station, stations);
    }

    /**
     * Binds the station into the player bar and shows its image, then starts playback only when a
     * non-empty list is given. With a null or empty list the UI updates but nothing plays. The
     * stored playlist is replaced only when dataManager finds it differs from the new list, so
     * picking another station from the same list keeps the existing playlist.
     */
    private void applyPlayback(Station station, ArrayList<Station> stations) {
        bindStationInfo(station, true);
        String url = (station != null) ? station.getImage(imageKey) : null;
        if (dragDropFragment != null) {
            dragDropFragment.showCoverArt(url);
        }
        if (stations != null && stations.size() > 0) {
            ArrayList<Station> storedStations = PlaybackState.getInstance().getPlaylist();
            if (storedStations == null || !dataManager.isSameList(storedStations, stations)) {
                // ArrayList.clone is a shallow copy, so later adds or removals on the caller's
                // list do not change the stored playlist.
                ArrayList<Station> clone = (ArrayList<Station>) stations.clone();
                PlaybackState.getInstance().setPlaylist(clone);
            }
            // Selection and the play command happen in startPlayingStation, after the playlist is
            // settled.
            startPlayingStation(station);
        }
    }

    /**
     * Fills session and appConfig from dataManager. setupUi calls this before setupTabsAndPager
     * and applyTabColors because both read these fields.
     */
    private void loadSessionData() {
        session = dataManager.getSession();
        appConfig = dataManager.getStreamInfo();
        initToolbar();
        setToolbarColor(Color.TRANSPARENT);

        setActionBarTitle(R.string.title_home_screen);
        imageKey = (session != null) ? session.getImagePath() : null;
        if (session != null) {
            // session.load runs after imageKey is read, so imageKey reflects the session as
            // returned by dataManager.
            session.load();
        }
    }

    /**
     * Creates the bottom sheet, then shows it only if a player is already running. In that case it
     * copies the loading and playing flags, the station text and the cover art from PlaybackState
     * into the bar.
     */
    private void restorePlaybackState() {
        setupBottomSheet();
        boolean stationAvailable = isPlayerRunning();
        setBottomSheetVisible(stationAvailable);
        if (stationAvailable) {
            boolean isPlaying = PlaybackState.getInstance().isPlaying();
            setLoadingState(PlaybackState.getInstance().isLoading());
            setPlayingState(isPlaying);
            bindCurrentStation(true);
            CoverArtInfo.Entry entry = PlaybackState.getInstance().getCoverArt();
            // With no stored cover-art entry, a null URL makes updateCoverArt fall back to the
            // station's own image.
            updateCoverArt((entry != null) ? entry.url : null);
        }
    }

    /**
     * Only UI style 1 changes anything: it clears the container, pager and root backgrounds and
     * paints the tab strip with the overlay color. Any other value, including the 0 used when
     * there is no config, leaves the colors unchanged. Exceptions are printed and ignored.
     */
    private void applyTabColors() {
        try {
            int color = (appConfig != null) ? appConfig.getUiStyle() : 0;
            // style 1: transparent backgrounds with an overlay behind the tabs
            if (color == 1) {
                binding.layoutContainer.setBackgroundColor(Color.TRANSPARENT);
                binding.viewPager.setBackgroundColor(Color.TRANSPARENT);
                binding.tabLayout.setBackgroundColor(getResources().
                        getColor(R.color.tab_overlay_color));
                if (rootLayout != null) {
                    rootLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupBottomSheet() {
        // Consumes every touch on this view, so touches on it never reach the views beneath.
        findViewById(R.id.img_fake_touch).setOnTouchListener((v, event) -> {
            return true;
        });
        // The instance is not stored; this activity keeps no reference to it.
        new AppOpenManager(this);
        bigImageSize = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        binding.playerBar.layoutSmallPlayer.setOnClickListener(this::onExpandClick);
        // The layout must attach a YPYBottomSheetBehavior to the player bar root, or this cast
        // throws.
        bottomSheet = (YPYBottomSheetBehavior) BottomSheetBehavior.from(binding.playerBar.getRoot());
        // The peek height equals the padding that setBottomSheetVisible adds, so the collapsed bar
        // lines up with the end of the content.
        bottomSheet.setPeekHeight(bigImageSize);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // lastOffset holds the previous slide offset. opened makes sure the app bar is
            // collapsed only once per drag upward.
            float lastOffset;
            boolean opened;

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                try {
                    // Needs a positive previous offset and a rising one. For example, offsets 0.1
                    // then 0.2 collapse the app bar once; the first callback after a reset only
                    // records its offset. opened is cleared again only on collapse.
                    if (lastOffset > 0 && slideOffset > lastOffset && !opened) {
                        setAppBarExpanded(false);
                        opened = true;
                    }
                    lastOffset = slideOffset;
                    binding.playerBar.layoutSmallPlayer.setVisibility(View.VISIBLE);
                    binding.playerBar.layoutDragDrop.setVisibility(View.VISIBLE);
                    // Cross-fade between the two layouts. At offset 0.25 the mini bar has alpha
                    // 0.75 and the full player 0.25.
                    binding.playerBar.layoutSmallPlayer.setAlpha(1f - slideOffset);
                    binding.playerBar.layoutDragDrop.setAlpha(slideOffset);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                try {
                    // Fully open: the app bar collapses, toggleMiniPlayer shows only the full
                    // player, and the sheet cannot be hidden.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        setAppBarExpanded(false);
                        toggleMiniPlayer(true);
                        setBottomSheetHideable(false);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        opened = false;
                        setAppBarExpanded(true);
                        setBottomSheetHideable(true);
                        toggleMiniPlayer(false);
                        if (!isPlayerRunning()) {
                            setBottomSheetVisible(false);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Starts hidden. restorePlaybackState shows it again when a player is running.
        setBottomSheetVisible(false);
    }

    /**
     * Builds tabs and fragments in one order: top chart, discover if discoverCount > 0, favorites,
     * then themes if themeCount > 0. For example, with discoverCount 0 and themeCount 3 there are
     * three tabs, top chart, favorites and themes, which map to fragment indexes 0, 1 and 2.
     */
    private void setupTabsAndPager() {
        binding.tabLayout.setTabTextColors(getResources().getColor(R.color.tab_text_normal_color),
                getResources().getColor(R.color.tab_text_focus_color));
        binding.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        binding.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        binding.tabLayout.setTabRippleColor(null);
        ViewHelper.setElevation(binding.tabLayout, 0f);
        binding.viewPager.setPagingEnabled(true);
        // The defaults 5 and 3 only matter here as "greater than zero" tests, so without a config
        // both optional tabs are shown.
        int discoverCount = (appConfig != null) ? appConfig.getDiscoverCount() : 5;
        int themeCount = (appConfig != null) ? appConfig.getThemeCount() : 3;
        boolean allowMore = (session != null) && session.isAllowMore();
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.title_tab_top_chart));
        if (discoverCount > 0) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.title_tab_discover));
        }
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.title_tab_favorite));
        if (themeCount > 0) {
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.title_tab_themes));
        }
        Bundle bTopChart = new Bundle();
        bTopChart.putInt("type", 2);
        bTopChart.putBoolean("is_tab", true);
        bTopChart.putBoolean("read_cache", true);
        bTopChart.putBoolean("allow_more", allowMore);
        bTopChart.putBoolean("allow_refresh", allowMore);
        bTopChart.putBoolean("cache_when_no_data", true);
        // Fragments come from the fragment manager's factory, and their arguments are set before
        // the adapter attaches them.
        topChartFragment = (FragmentTopChart) getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(), FragmentTopChart.class.getName());
        topChartFragment.setArguments(bTopChart);
        fragments.add(topChartFragment);

        if (discoverCount > 0) {
            Bundle bGenre = new Bundle();
            bGenre.putInt("type", 3);
            bGenre.putBoolean("is_tab", true);
            bGenre.putBoolean("read_cache", true);
            bGenre.putBoolean("allow_refresh", allowMore);
            bGenre.putBoolean("cache_when_no_data", true);
            FragmentGenre fragmentGenre = (FragmentGenre) getSupportFragmentManager().getFragmentFactory().instantiate(
                    getClassLoader(), FragmentGenre.class.getName());
            fragmentGenre.setArguments(bGenre);
            fragments.add(fragmentGenre);
        }

        Bundle bFavorite = new Bundle();
        bFavorite.putInt("type", 5);
        bFavorite.putBoolean("is_tab", true);
        bFavorite.putBoolean("offline_data", true);
        bFavorite.putBoolean("allow_refresh", false);
        bFavorite.putBoolean("allow_show_no_data", false);
        favoriteFragment = (FragmentFavorite) getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(), FragmentFavorite.class.getName());
        favoriteFragment.setArguments(bFavorite);
        fragments.add(favoriteFragment);

        if (themeCount > 0) {
            Bundle bTheme = new Bundle();
            bTheme.putInt("type", 4);
            bTheme.putBoolean("is_tab", true);
            bTheme.putBoolean("allow_more", true);
            bTheme.putBoolean("read_cache", true);
            bTheme.putBoolean("cache_when_no_data", true);
            FragmentTheme fragmentTheme = (FragmentTheme) getSupportFragmentManager().getFragmentFactory().instantiate(
                    getClassLoader(), FragmentTheme.class.getName());
            fragmentTheme.setArguments(bTheme);
            fragments.add(fragmentTheme);
        }

        ((YPYFragment) fragments.get(viewPagerIndex)).setLoadOnStart(true);
        // Above, only the fragment at viewPagerIndex was marked to load on start; the others load
        // when their tab is selected. viewPagerIndex must be a valid index into fragments.
        YPYFragmentAdapter adapter = new YPYFragmentAdapter(
                getSupportFragmentManager(), fragments, binding.viewPager);
        binding.viewPager.setAdapter(adapter);
        // Keeping all pages offscreen holds every tab fragment alive, so the stored fragment
        // references stay attached when tabs change.
        binding.viewPager.setOffscreenPageLimit(fragments.size());
        // Keeps the tab strip's selection in step with swipes. The override only calls the
        // superclass.
        binding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Hides the keyboard, expands the app bar, moves the pager to the same position, and
            // asks that page's fragment to load its data.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideKeyboard();
                int index = tab.getPosition();
                setAppBarExpanded(true);
                binding.viewPager.setCurrentItem(index);
                ((YPYFragment) fragments.get(index)).loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Sets the initial page from the saved index.
        binding.viewPager.setCurrentItem(viewPagerIndex);
    }

    /**
     * The mini bar is removed from layout when expanded. The full player is only made INVISIBLE
     * when collapsed, so it keeps its space and can fade in during onSlide.
     */
    private void toggleMiniPlayer(boolean expanded) {
        binding.playerBar.layoutSmallPlayer.setVisibility((!expanded) ? View.VISIBLE : View.GONE);
        binding.playerBar.layoutDragDrop.setVisibility((!expanded) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A hide request is ignored while the sheet is expanded. Showing adds bottom padding of
     * bigImageSize and hiding removes it. For example, showing from STATE_HIDDEN, or any hide,
     * puts the sheet back to collapsed.
     */
    private void setBottomSheetVisible(boolean visible) {
        if ((bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) && !visible) {
            return;
        }
        binding.playerBar.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
        binding.viewPager.setPadding(0, 0, 0, visible ? bigImageSize : 0);
        binding.layoutContainer.setPadding(0, 0, 0, visible ? bigImageSize : 0);
        if (!visible || bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * A null station is ignored. The info line falls back from the song info to the tags, then to
     * the unknown title. Exceptions from binding are printed and do not stop the caller.
     */
    private void bindStationInfo(Station data, boolean playing) {
        if (data != null) {
            try {
                setBottomSheetVisible(true);
                // The name is run through Html.fromHtml, so markup or entities in it render as
                // styled text.
                binding.playerBar.tvName.setText(Html.fromHtml(data.getName()));
                String title = data.getSongInfo();
                if (TextUtils.isEmpty(title)) {
                    title = data.getTags();
                    if (TextUtils.isEmpty(title)) {
                        title = getString(R.string.title_unknown);
                    }
                }
                binding.playerBar.tvInfo.setText(title);
                binding.playerBar.tvInfo.setSelected(true);
                String imageUrl = data.getImage(imageKey);
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageUtils.loadImage(XMultiRadioMainActivity.this, binding.playerBar.imgSong,
                            imageUrl, R.drawable.ic_rect_img_default);
                } else {
                    binding.playerBar.imgSong.setImageResource(R.drawable.ic_rect_img_default);
                }
                if (dragDropFragment != null) {
                    // The playing flag is passed through so the full player can refresh its own
                    // display.
                    dragDropFragment.updateInfo(playing);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null current station leaves the bar as it is.
     */
    private void bindCurrentStation(boolean playing) {
        bindStationInfo(PlaybackState.getInstance().getCurrentStation(), playing);
    }

    public void setBottomSheetHideable(boolean isHideable) {
        bottomSheet.setHideable(isHideable);
    }

    /**
     * Opens a genre list over the current screen: it is stacked over the tagged current fragment
     * when there is one, otherwise it is added plainly. A null genre does nothing.
     */
    public void openGenre(Genre item) {
        if (item != null) {
            boolean allowMore = session != null && session.isAllowMore();
            setActionBarTitleText(item.getName());
            setSearchMode(true);
            Bundle b = new Bundle();
            b.putInt("type", 7);
            b.putBoolean("allow_more", true);
            b.putBoolean("read_cache", false);
            b.putBoolean("allow_refresh", true);
            b.putString("name_screen", item.getName());
            // A Bundle keeps only the last value for a key, so allow_refresh ends up equal to
            // allowMore.
            b.putBoolean("allow_refresh", allowMore);
            b.putLong("cat_id", item.getId());
            String currentTab = getCurrentFragmentTag();
            if (TextUtils.isEmpty(currentTab)) {
                addDetailFragment("TAG_FRAGMENT_DETAIL_GENRE",
                        R.id.container, FragmentDetailList.class.getName(), 0, b);
            } else {
                addDetailFragmentOver("TAG_FRAGMENT_DETAIL_GENRE", R.id.container,
                        FragmentDetailList.class.getName(), currentTab, b);
            }
        }
    }

    /**
     * Back steps in order: collapse an open player, then let the superclass handle it, then return
     * from a detail screen to home and leave search mode. Returning false hands the key on.
     */
    @Override
    public boolean handleBackPress() {
        if (collapseBottomSheetIfOpen()) {
            return true;
        }
        if (super.handleBackPress()) {
            return true;
        }
        if (backToHome()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    /**
     * Applies one player broadcast to the UI. The four ifs for loading, end of loading, reset and
     * complete are independent tests; from connection lost onward it is one else-if chain. value
     * is the buffering amount or the sleep timer value, and -1 when the broadcast had none.
     */
    public void handlePlayerAction(String action, long value) {
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            setLoadingState(true);
            // While loading, the bar is rebound and the full player shows the station's own image
            // until cover art arrives.
            bindCurrentStation(true);
            if (dragDropFragment != null) {
                dragDropFragment.showLoading(true);
                dragDropFragment.updateInfo(false);
                Station station = PlaybackState.getInstance().getCurrentStation();
                dragDropFragment.showCoverArt((station != null) ? station.getImage(imageKey) : null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            setLoadingState(false);
            if (dragDropFragment != null) {
                dragDropFragment.showLoading(false);
                dragDropFragment.onLoadingFinished();
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            if (dragDropFragment != null) {
                dragDropFragment.updateInfo(false);
                dragDropFragment.showCoverArt(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            setPlayingState(false);
            binding.playerBar.tvInfo.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.onPlaybackStopped();
                dragDropFragment.showCoverArt(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_CONNECTION_LOST")) {
            setPlayingState(false);
            setLoadingState(false);
            binding.playerBar.tvInfo.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.onPlaybackStopped();
                dragDropFragment.showCoverArt(null);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoadingState(true);
            if (dragDropFragment != null) {
                // While buffering, the mini bar shows its progress bar, and the full player hides
                // its loading indicator and shows the buffering value instead.
                dragDropFragment.showLoading(false);
                dragDropFragment.updateBuffering(value);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            setPlayingState(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            setPlayingState(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP") ||
                action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            setPlayingState(false);
            setBottomSheetVisible(false);
            if (dragDropFragment != null) {
                dragDropFragment.updateSleepTimer(0);
                dragDropFragment.updatePlayState(false);
            }
            collapseBottomSheetIfOpen();
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                // An error while online reports a play error; an error while offline asks the user
                // to connect.
                showToast((DeviceUtils.isOnline(this)) ?
                        R.string.info_play_error : R.string.info_connect_to_play);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            // Track or metadata change: the bar is rebound with playing set to false for the full
            // player's refresh.
            bindCurrentStation(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {

            if (dragDropFragment != null) {
                dragDropFragment.updateSleepTimer(value);
            }
        }
    }

    /**
     * An empty URL falls back to the current station's image. The result goes to both the mini bar
     * and the full player, with the default image when no URL is left. Exceptions are printed and
     * ignored.
     */
    public void updateCoverArt(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                url = PlaybackState.getInstance().getCurrentStation().getImage(imageKey);
            }
            if (!TextUtils.isEmpty(url)) {
                ImageUtils.loadImage(XMultiRadioMainActivity.this, binding.playerBar.imgSong,
                        url, R.drawable.ic_rect_img_default);
            } else {
                binding.playerBar.imgSong.setImageResource(R.drawable.ic_rect_img_default);
            }
            if (dragDropFragment != null) {
                dragDropFragment.showCoverArt(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers at most once. The filter accepts the package name plus the player-broadcast
     * suffix, and PlayerReceiver checks the same string. From API 33 an export flag is required,
     * and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) {
            return;
        }
        playerReceiver = new PlayerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() +
                ".action.ACTION_BROADCAST_PLAYER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, filter);
        }
    }

    /**
     * True as soon as any tab fragment is showing a dialog; otherwise the superclass decides.
     * Exceptions fall through to the superclass answer.
     */
    @Override
    public boolean hasActiveOverlay() {
        try {
            if (fragments != null && fragments.size() > 0) {
                for (Fragment item : fragments) {
                    if (item instanceof YPYFragment) {
                        boolean hasDialog = ((YPYFragment) item).isShowingDialog();
                        if (hasDialog) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.hasActiveOverlay();
    }

    public void setAppBarExpanded(boolean expanded) {
        binding.appBarLayout.setExpanded(expanded);
    }

    /**
     * Search mode shows the detail container in place of the tabs and pager, and shows the up
     * arrow with backDrawable. Leaving it restores the home title.
     */
    public void setSearchMode(boolean search) {
        binding.layoutContainer.setVisibility(search ? View.VISIBLE : View.GONE);
        binding.tabLayout.setVisibility((search ? View.GONE : View.VISIBLE));
        binding.viewPager.setVisibility((!search ? View.VISIBLE : View.GONE));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(search);
            getSupportActionBar().setHomeButtonEnabled(search);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            if (search) {
                setAppBarExpanded(true);
                getSupportActionBar().setHomeAsUpIndicator(backDrawable);
            } else {
                setActionBarTitle(R.string.title_home_screen);
            }
        }
    }

    /**
     * Buttons become INVISIBLE rather than GONE, so they keep their space and the bar does not
     * shift while the progress bar shows.
     */
    public void setLoadingState(boolean loading) {
        binding.playerBar.btnPlay.setVisibility((!loading) ? View.VISIBLE : View.INVISIBLE);
        binding.playerBar.btnNext.setVisibility((!loading) ? View.VISIBLE : View.INVISIBLE);
        binding.playerBar.btnPrev.setVisibility((!loading) ? View.VISIBLE : View.INVISIBLE);
        binding.playerBar.progressBar.setVisibility((!loading) ? View.GONE : View.VISIBLE);
    }

    /**
     * The counter rises on every call, whether or not an ad exists. For example, calls 1 and 2 run
     * the callback at once, and call 3 hands it to showInterstitial, which then decides when it
     * runs. A null callback without an ad runs nothing.
     */
    public void runWithInterstitial(Callback callback) {
        adCounter++;
        // an interstitial is shown on every third request
        if (interstitialAd != null && (adCounter % 3) == 0) {
            interstitialAd.showInterstitial(callback);
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Sends play only when PlaybackState accepts the station. On an exception the play icon is set
     * and a stop is sent instead.
     */
    public void startPlayingStation(Station station) {
        try {
            binding.playerBar.btnPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            if (PlaybackState.getInstance().selectStation(station)) {
                sendServiceAction(".action.ACTION_PLAY");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            binding.playerBar.btnPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            sendServiceAction(".action.ACTION_STOP");
        }
    }

    /**
     * Offline: after a flagged connection loss it only shows a toast; otherwise it also stops a
     * ready player first. Online: picking the station that is already current does nothing. Any
     * other station goes through the interstitial gate before startPlayback.
     */
    public void playStation(Station station, ArrayList<Station> stations) {
        if (!DeviceUtils.isOnline(this)) {
            if (connectionLost) {
                showToast(R.string.info_connect_to_play);
                return;
            }
            if (PlaybackState.getInstance().isPlayerReady()) {
                sendServiceAction(".action.ACTION_STOP");
            }
            showToast(R.string.info_connect_to_play);
            return;
        }
        RadioItem current = PlaybackState.getInstance().getCurrentStation();
        if (current != null && current.equals(station)) {
            return;
        }
        runWithInterstitial(() -> startPlayback(station, stations));
    }

    /**
     * The top chart is updated on the calling thread. The favorites list and the full player are
     * updated on the UI thread through notifyFavoriteChanged.
     */
    @Override
    public void notifyFragments(int type, long id, boolean isFavorite) {
        super.notifyFragments(type, id, isFavorite);
        if (topChartFragment != null) {
            topChartFragment.notifyItemChanged(id, isFavorite);
        }
        runOnUiThread(() -> {
                    notifyFavoriteChanged(id, isFavorite);
                }
        );
    }

    /**
     * Marks the activity as not running and clears pending tasks. A running player is stopped;
     * otherwise the shared playback state is reset.
     */
    @Override
    public void onActivityPause() {
        SettingsPrefs.setActivityRunning(XMultiRadioMainActivity.this, false);
        clearPendingTasks();
        if (isPlayerRunning()) {
            sendServiceAction(".action.ACTION_STOP");
        } else {
            PlaybackState.getInstance().reset();
        }
        super.onActivityPause();
    }

    /**
     * Order matters: the saved page index and the session data must be loaded before
     * setupTabsAndPager reads them, and dragDropFragment is looked up before anything that
     * notifies it. If detail screens are already on the stack, search mode is entered again and
     * the top screen's name becomes the title.
     */
    @Override
    public void setupUi() {
        super.setupUi();
        SettingsPrefs.setActivityRunning(this, true);
        if (savedInstance != null) {
            viewPagerIndex = savedInstance.getInt("view_pager_index", 0);
        }
        clearPendingTasks();
        loadSessionData();
        ((CoordinatorLayout.LayoutParams) binding.appBarLayout.getLayoutParams())
                .setBehavior(new FixAppBarLayoutBehavior());
        setOptionsMenuEnabled(true);
        dragDropFragment = (FragmentDragDrop) getSupportFragmentManager().
                findFragmentById(R.id.fragment_drag_drop);
        // Consumes every touch on this view, like the fake-touch view in setupBottomSheet.
        findViewById(R.id.img_touch).setOnTouchListener((v, event) -> {
            return true;
        });
        binding.playerBar.btnPrev.setOnClickListener(this);
        binding.playerBar.btnNext.setOnClickListener(this);
        binding.playerBar.btnPlay.setOnClickListener(this);
        setupTabsAndPager();
        updateTheme();
        applyTabColors();
        registerPlayerReceiver();

        if (fragmentStack != null && fragmentStack.size() > 0) {
            setSearchMode(true);
            YPYFragment detailFragment = (YPYFragment) fragmentStack.get(fragmentStack.size() - 1);
            if (!TextUtils.isEmpty(detailFragment.getScreenName())) {
                setActionBarTitleText(detailFragment.getScreenName());
            }
        }
    }

    /**
     * Switches the mini bar icon between pause and play and passes the state to the full player.
     */
    public void setPlayingState(boolean playing) {
        int res = (playing) ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        binding.playerBar.btnPlay.setImageResource(res);
        if (dragDropFragment != null) {
            dragDropFragment.updatePlayState(playing);
        }
    }

    /**
     * The flag is set and the loss forwarded to the player only when a player is running. The flag
     * then gates playStation and onClick until onConnectionRestored clears it.
     */
    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
        if (isPlayerRunning()) {
            connectionLost = true;
            sendServiceAction(".action.ACTION_CONNECTION_LOST");
        }
    }

    /**
     * After the superclass runs, the bar text is aligned to the end and the skip icons are set.
     */
    @Override
    public void applyLayoutGravity() {
        super.applyLayoutGravity();
        binding.playerBar.tvName.setGravity(Gravity.END);
        binding.playerBar.tvInfo.setGravity(Gravity.END);
        binding.playerBar.btnPrev.setImageResource(R.drawable.ic_skip_previous_white_36dp);
        binding.playerBar.btnNext.setImageResource(R.drawable.ic_skip_next_white_36dp);

    }

    /**
     * On a return online with a flagged connection loss, the flag is cleared and playback
     * is resumed.
     */
    @Override
    public void onConnectionRestored() {
        super.onConnectionRestored();
        if (isPlayerRunning() && connectionLost) {
            connectionLost = false;
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    /**
     * While the connection is flagged as lost and the device is still offline, every player button
     * only shows a toast. Otherwise each button id maps to next, previous or toggle.
     */
    @Override
    public void onClick(View view) {
        if (connectionLost && !DeviceUtils.isOnline(this)) {
            showToast(R.string.info_connect_to_play);
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_small_next) {
            sendServiceAction(".action.ACTION_NEXT");
        } else if (id == R.id.btn_small_prev) {
            sendServiceAction(".action.ACTION_PREVIOUS");
        } else if (id == R.id.btn_small_play) {
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    /**
     * Inflates the menu, sets the ad settings item's visibility from the consent information, and
     * wires search submit. A submitted query is written back into the search view without
     * submitting again, then opened. On an exception it returns false and no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_setting_ads).setVisible(ConsentInformation.getInstance(this).i());
            setupSearchView(menu, R.id.action_search, new SearchListener() {
                @Override
                public void onSearchSubmit(String searchKey) {
                    if (!TextUtils.isEmpty(searchKey)) {
                        searchView.setQuery(searchKey, false);
                        openSearch(searchKey);
                    }

                }

                @Override
                public void onSearchOpen() {
                }

                @Override
                public void onSearchChange(String searchKey) {
                }

                @Override
                public void onSearchClose() {
                }
            });
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stops playback, unless the screen is only recreated, before the receiver is removed. This
     * pairs with registerPlayerReceiver.
     */
    @Override
    protected void onDestroy() {
        // isChangingConfigurations is true when the activity is only being recreated, so playback
        // survives a rotation.
        if (isPlayerRunning() && !isChangingConfigurations()) {
            sendServiceAction(".action.ACTION_STOP");
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Volume keys go to the full player only while the sheet is expanded; otherwise they fall
     * through to the default handling. Media keys need the device online and a running player.
     * Pause acts only while playing, and play only when the player is ready and not playing. Every
     * unhandled key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeUp();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeDown();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (DeviceUtils.isOnline(this) && isPlayerRunning()) {
                sendServiceAction(".action.ACTION_NEXT");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (DeviceUtils.isOnline(this) && isPlayerRunning()) {
                sendServiceAction(".action.ACTION_PREVIOUS");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (DeviceUtils.isOnline(this) && isPlayerRunning() && PlaybackState.getInstance().isPlaying()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (DeviceUtils.isOnline(this) && isPlayerRunning() && PlaybackState.getInstance().isPlayerReady()
                    && !PlaybackState.getInstance().isPlaying()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (DeviceUtils.isOnline(this) && isPlayerRunning()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rate opens this package's store listing and records the rated flag. Share sends app text
     * through a chooser. The social, terms and privacy items go to shareText with a title and a
     * string. The superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepTimerDialog();
        } else if (id == R.id.action_rate_me) {
            IntentUtils.openUrl(this, String.format(
                    "https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
            SettingsPrefs.setRated(this, true);
        } else if (id == R.id.action_share) {
            String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            String text = String.format(getString(R.string.info_share_app),
                    getString(R.string.app_name), url);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/*");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent,
                    getString(R.string.title_menu_share)));
        } else if (id == R.id.action_contact_us) {
            IntentUtils.sendEmail(this, "contact@radio.example", "", "");
        } else if (id == R.id.action_facebook) {
            shareText(getString(R.string.title_facebook), "URL_FACEBOOK");
        } else if (id == R.id.action_twitter) {
            shareText(getString(R.string.title_twitter), "URL_TWITTER");
        } else if (id == R.id.action_website) {
            shareText(getString(R.string.title_website), "URL_WEBSITE");
        } else if (id == R.id.action_insta) {
            shareText(getString(R.string.title_instagram), "URL_INSTAGRAM");
        } else if (id == R.id.action_term_of_use) {
            shareText(getString(R.string.title_term_of_use), "http://radio.example/term_of_use.php");
        } else if (id == R.id.action_privacy_policy) {
            shareText(getString(R.string.title_privacy_policy), "http://radio.example/privacy_policy.php");
        } else if (id == R.id.action_setting_ads) {
            AdManager.getInstance().showConsentForm(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the current page; setupUi reads it back into viewPagerIndex.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (binding.viewPager.getCurrentItem() >= 0) {
            outState.putInt("view_pager_index", binding.viewPager.getCurrentItem());
        }
    }

    /**
     * Runs the player restore only on the first focus change, because that step also creates the
     * bottom sheet. Exceptions are printed so later focus changes are unaffected.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (!windowInitialized) {
                windowInitialized = true;
                restorePlaybackState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A gradient from the themed normal color to the themed pressed color replaces the mini bar's
     * background only if either color is non-zero. The full player then applies its own theme.
     */
    @Override
    public void setupViews() {
        setToolbar(binding.toolbar);
        if (binding.playerBar.layoutSmallPlayer != null) {
            int normalColor = SettingsPrefs.getNormalColor(this);
            int clickColor = SettingsPrefs.getPressedColor(this);
            int startColor = getThemeColor(normalColor);
            int endColor = getThemeColor(clickColor);
            if (startColor != 0 || endColor != 0) {
                GradientDrawable gd = createGradient(startColor, 0, endColor);
                binding.playerBar.layoutSmallPlayer.setBackground(gd);
            }
        }
        if (dragDropFragment != null) {
            dragDropFragment.applyTheme();
        }
    }

    /**
     * Returns true only when it collapsed an expanded sheet, which lets handleBackPress consume
     * the key. The sheet is left not hideable.
     */
    public boolean collapseBottomSheetIfOpen() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            setBottomSheetHideable(false);
            return true;
        }
        return false;
    }

    /**
     * Accepts only intents whose action equals the package-prefixed player broadcast and whose
     * KEY_ACTION extra is not empty. For cover-art updates the value extra is a URL string; for
     * every other action it is read as a long, defaulting to -1. Exceptions are printed and
     * ignored.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String broadcastAction = intent.getAction();
                    if (broadcastAction != null && !TextUtils.isEmpty(broadcastAction) &&
                            broadcastAction.equals(getPackageName() +
                                    ".action.ACTION_BROADCAST_PLAYER")) {
                        String action = intent.getStringExtra("KEY_ACTION");
                        if (!TextUtils.isEmpty(action)) {
                            if (action.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                String coverArtURL = intent.getStringExtra("value");
                                updateCoverArt(coverArtURL);
                            } else {
                                long received = intent.getLongExtra("value", -1L);
                                handlePlayerAction(action, received);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
