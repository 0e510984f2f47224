/*
 * Drives a single-station radio player screen. It reads station and stream settings from the data
 * manager and shows titles, cover art, social links, a sleep-timer countdown and a volume bar. It
 * sends play, pause and stop requests to the playback service through sendServiceAction, and the
 * service answers with package-scoped broadcasts that PlayerReceiver unpacks and routes to
 * onPlayerAction or loadCoverArt. playerStyle and layoutMode, both read in setupUi, decide whether
 * the cover is round, whether it rotates and whether a background image appears behind a
 * transparent layout. Clicks, key presses and the receiver all consult the shared PlaybackState
 * singleton for the active station, playlist and metadata.
 */
package com.ellator.radio.iranianmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import com.google.ads.consent.ConsentInformation;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;

import unnamed.ActivityMainBinding;
import unnamed.AdManager;
import unnamed.BackgroundOptions;
import unnamed.CircleOptions;
import unnamed.DeviceUtils;
import unnamed.HomeScreen;
import unnamed.ImageLoader;
import unnamed.IntentUtils;
import unnamed.PlaybackState;
import unnamed.SettingsPrefs;
import unnamed.Station;
import unnamed.StreamInfo;
import unnamed.TrackMetadata;

/**
 * Main radio player screen showing station artwork, playback controls,
 * volume slider and social/website links.
 */
public class XSingleRadioMainActivity
        extends XRadioFragmentActivity<ActivityMainBinding>
        implements View.OnClickListener {

    /** Key of the home screen, used to pick the station images */
    public String homeScreenKey;

    /** Player style index for the main-screen layout */
    private int playerStyle;

    /** System audio manager for volume control */
    private AudioManager audioManager;

    /** Layout mode of the stream info; 1 means transparent */
    private int layoutMode;

    /** Receiver for the player broadcasts */
    private PlayerReceiver receiver;

    /**
     * Image options for the round cover in loadCoverArt; created in setupUi before the first cover
     * loads.
     */
    private CircleOptions circleOptions;

    /**
     * Image options for the background image that loadCoverArt loads only when layoutMode is 1;
     * created in setupUi.
     */
    private BackgroundOptions backgroundOptions;

    /** Rotation animation used for the round player styles */
    private RotateAnimation rotateAnimation;

    /**
     * The view's animation is cleared before the animation is cancelled. The field is then nulled,
     * so later calls do nothing and startRotation builds a fresh animation each time.
     */
    private void stopRotation() {
        if (rotateAnimation != null) {
            binding.content.coverImage.clearAnimation();
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    /**
     * Starts with style 6, so any use before setupUi treats the cover as round and rotating;
     * setupUi replaces it with the stream info's style, or 6 again when there is none.
     */
    public XSingleRadioMainActivity() {
        playerStyle = 6;
    }

    /**
     * Used when no image URL is available: styles 2, 3, 5 and 6 get the round placeholder and any
     * other style the rectangular one. The background image is reset and the overlay hidden, so
     * nothing from an earlier station stays behind.
     */
    private void setDefaultCoverArt() {
        if (playerStyle == 2 ||
                playerStyle == 3 ||
                playerStyle == 5 ||
                playerStyle == 6) {
            binding.content.coverImage.setImageResource(R.drawable.ic_big_circle_img_default);
        } else {
            binding.content.coverImage.setImageResource(R.drawable.ic_big_rect_img_default);
        }
        binding.backgroundImage.setImageResource(R.drawable.background_transparent);
        binding.transparentOverlay.setVisibility(View.GONE);
    }

    /**
     * Marks the service inactive in settings and cancels the sleep timer first. If the player is
     * not running there is no service to tell, so only the shared playback state is reset; the
     * superclass call comes after this cleanup.
     */
    @Override
    public void onStopActivity() {
        SettingsPrefs.setServiceActive(this, false);
        cancelSleepTimer();
        if (isPlayerRunning()) {
            sendServiceAction(".action.ACTION_STOP");
        } else {
            // Reset active state
            PlaybackState.getInstance().reset();
        }
        super.onStopActivity();
    }

    /**
     * Load the default home screen: clear backstack, select the first tab
     * and set the title.
     */
    private void loadHomeScreen() {
        final HomeScreen homeScreen = dataManager.getHomeScreen();
        backToHome();
        selectTab(0);
        setActionBarTitle(R.string.title_home_screen);

        // homeScreenKey stays null when the data manager has no home screen, and station images
        // are then requested with a null key.
        homeScreenKey = (homeScreen != null) ? homeScreen.getKey() : null;

        if (homeScreen != null) homeScreen.prepare();
    }

    /**
     * Stores the mode in layoutMode, which loadCoverArt checks later to decide on a background
     * image; without stream info the mode is 0 and the opaque backgrounds stay. Only mode 1 clears
     * the content and root backgrounds, and rootLayout may be null, hence its check. If reading
     * the stream info throws, the exception is printed and layoutMode keeps its earlier value.
     */
    private void setupTransparentBackground() {
        try {
            StreamInfo streamInfo = dataManager.getStreamInfo();
            layoutMode = (streamInfo != null) ? streamInfo.getLayoutMode() : 0;

            // Setup transparent layout mode if selected
            if (layoutMode == 1) {
                binding.content.background.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                if (rootLayout != null) {
                    rootLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends taps on the play, social, website and share buttons to onClick, which switches on the
     * view id.
     */
    private void bindClickListeners() {
        binding.content.playButton.setOnClickListener(this);
        binding.content.facebookButton.setOnClickListener(this);
        binding.content.instagramButton.setOnClickListener(this);
        binding.content.twitterButton.setOnClickListener(this);
        binding.content.websiteButton.setOnClickListener(this);
        binding.content.shareButton.setOnClickListener(this);
    }

    /**
     * Only styles 3 and 6 rotate. Any running animation is stopped first, so two never act on the
     * cover at once. The animation turns 2160 degrees, six full turns, in 180000 ms, which is 12
     * degrees per second around the view's centre, and it repeats 1000 times.
     */
    private void startRotation() {
        try {
            if (playerStyle == 3
                    || playerStyle == 6) {
                stopRotation();

                rotateAnimation = new RotateAnimation(0f, 2160f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f) {
                    private boolean hasStarted = false;

                    @Override
                    public boolean getTransformation(long currentTime, Transformation outTransformation) {
                        // The start time is taken from the first frame actually drawn rather than
                        // from the startAnimation call; hasStarted limits that reset to once per
                        // animation object.
                        if (!hasStarted) {
                            hasStarted = true;
                            setStartTime(currentTime);
                        }
                        return super.getTransformation(currentTime, outTransformation);
                    }
                };
                rotateAnimation.setDuration(180_000);
                rotateAnimation.setRepeatCount(1000);
                binding.content.coverImage.startAnimation(rotateAnimation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show the selected station's titles, cover art and social links
     */
    private void updateStationInfo() {
        try {
            Station station = dataManager.getSelectedStation();
            // Update UI accordingly
            if (station != null) {
                // updateTitles reads the station itself; the image URL below depends on
                // homeScreenKey, so loadHomeScreen has to run before this.
                updateTitles();
                loadCoverArt(station.getImage(homeScreenKey));

                // Each social icon is hidden when its URL is null or empty and shown otherwise;
                // onClick applies the same emptiness test before sharing.
                String url = station.getFacebookUrl();
                binding.content.facebookIcon.setVisibility(
                        TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                url = station.getTwitterUrl();
                binding.content.twitterIcon.setVisibility(
                        TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                url = station.getWebsiteUrl();
                binding.content.websiteIcon.setVisibility(
                        TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                url = station.getInstagramUrl();
                binding.content.instagramIcon.setVisibility(
                        TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: a positive value such as 90000 ms shows the text from formatTime. Zero or a
     * negative value hides the view and resets the text to 00:00, so a stale time never appears
     * when it is shown again.
     */
    private void updateSleepTimer(long millis) {
        binding.content.sleepTimerText.setVisibility(millis > 0 ? View.VISIBLE : View.INVISIBLE);
        binding.content.sleepTimerText.setText(millis > 0 ? formatTime(millis) : "00:00");
    }

    /**
     * Toggle playback state
     */
    private void togglePlayback() {
        // An active session in PlaybackState is toggled between play and pause by the service;
        // otherwise nothing has started yet, so a default station is picked and played.
        if (PlaybackState.getInstance().isActive()) {
            sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
        } else {
            playDefaultStation();
        }
    }

    /**
     * Real-time state updates
     *
     * @param intentAction Intent action
     * @param value        value
     */
    public void onPlayerAction(String intentAction, long value) {
        // The checks form three independent groups: the loading pair, then reset-info or
        // buffering, then the chain from complete to sleep mode. Comparisons ignore case and use
        // the action suffix without the package prefix.
        if (intentAction.equalsIgnoreCase(".action.ACTION_LOADING")) {
            setLoading(true);
        }
        if (intentAction.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            setLoading(false);
        }

        if (intentAction.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            // Reset titles and cover art
            updateTitles();
            loadCoverArt(null);
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoading(false);
            // Example: a buffering action with value 45 hides the loading indicator and shows the
            // buffering text filled with 45%.
            showBuffering(value);
        }
        if (intentAction.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            onPlaybackComplete();
            // Passing null makes loadCoverArt fall back to the current station's image, or to the
            // placeholders if there is none.
            loadCoverArt(null);
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            setPlayingState(false);
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_PLAY")) {
            setPlayingState(true);
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_STOP")
                || intentAction.equalsIgnoreCase(".action.ACTION_ERROR")) {
            // Clear UI
            setLoading(false);
            // Stop and error clear the same views; only an error adds a toast, whose text depends
            // on whether the device is online.
            setPlayingState(false);
            binding.content.sleepTimerText.setVisibility(View.INVISIBLE);

            // Check for connectivity errors
            if (intentAction.equalsIgnoreCase(".action.ACTION_ERROR")) {
                // Check connectivity
                final boolean isOnline = DeviceUtils.isOnline(XSingleRadioMainActivity.this);
                showToast(isOnline ? R.string.info_play_error : R.string.info_connect_to_play);
            }
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            updateTitles();
        } else if (intentAction.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            // The broadcast's long value is passed on as the remaining sleep-timer milliseconds.
            updateSleepTimer(value);
        }
    }

    /**
     * A null or empty URL falls back to the current station's image for homeScreenKey; if that is
     * empty too, setDefaultCoverArt shows the placeholders. Round styles 2, 3, 5 and 6 load
     * through circleOptions with the round placeholder, and any other style loads plainly with the
     * rectangular one.
     */
    public void loadCoverArt(String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            // Fall back to the current station's image
            Station station = PlaybackState.getInstance().getCurrentStation();
            iconUrl = (station != null) ? station.getImage(homeScreenKey) : null;
        }

        if (!TextUtils.isEmpty(iconUrl)) {

            // Round styles
            if (playerStyle == 2 ||
                    playerStyle == 3 ||
                    playerStyle == 5 ||
                    playerStyle == 6) {
                ImageLoader.loadWithOptions(this,
                        binding.content.coverImage,
                        iconUrl,
                        circleOptions,
                        R.drawable.ic_big_circle_img_default);
            } else {
                // Default rect image style
                ImageLoader.load(this,
                        binding.content.coverImage,
                        iconUrl,
                        R.drawable.ic_big_rect_img_default);
            }

            // Background image for the transparent layout
            if (layoutMode == 1) {
                // With layoutMode 1 the same URL is also loaded as the full background, and the
                // overlay is shown above it.
                binding.transparentOverlay.setVisibility(View.VISIBLE);
                ImageLoader.loadWithOptions(
                        this,
                        binding.backgroundImage,
                        iconUrl,
                        backgroundOptions,
                        R.drawable.background_transparent);
            }
        } else {
            // Default images
            setDefaultCoverArt();
        }
    }

    /**
     * Returns early when a receiver already exists, so calls never register twice; onDestroy
     * unregisters it and nulls the field.
     */
    public void registerPlayerReceiver() {
        if (receiver != null) {
            return;
        }

        // Create receiver
        receiver = new PlayerReceiver();
        IntentFilter filter = new IntentFilter();
        // Only the package-prefixed action is listened for, matching the check in PlayerReceiver.
        filter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // limits delivery to this app's broadcasts, while older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Update UI depending on loading state
     *
     * @param loading Loading state
     */
    public void setLoading(boolean loading) {
        // The playing indicator is hidden in both cases. Loading hides the buffering text, and
        // finishing shows it again.
        binding.content.playingIndicator.setVisibility(View.INVISIBLE);
        binding.content.bufferingText.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        if (loading) {
            binding.content.loadingIndicator.setVisibility(View.VISIBLE);
            binding.content.loadingIndicator.show();

            if (binding.content.equalizerView.d()) {
                binding.content.equalizerView.h();
            }
        } else {
            // Hiding only when visible means repeated false calls, which both diminish-loading and
            // buffering send, change nothing more.
            if (binding.content.loadingIndicator.getVisibility() == View.VISIBLE) {
                binding.content.loadingIndicator.hide();
                binding.content.loadingIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Play the specified station.
     *
     * @param station Station object.
     */
    public void playStation(Station station) {
        // selectStation reports whether the choice differs from the current one, and only then is
        // a play request sent, so choosing the playing station again does not restart it. If
        // selection throws, the exception is printed and the service is told to stop.
        try {
            final PlaybackState playbackState = PlaybackState.getInstance();
            boolean changed = playbackState.selectStation(station);
            if (changed) {
                sendServiceAction(".action.ACTION_PLAY");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendServiceAction(".action.ACTION_STOP");
        }
    }

    /**
     * Select and play a default radio station
     */
    public void playDefaultStation() {
        // Offline, any active session is stopped and a toast asks the user to connect. Online with
        // an active session, the method returns, so a repeated call does not restart playback.
        boolean isOnline = DeviceUtils.isOnline(this);
        if (!isOnline) {
            // External service active?
            final boolean isServiceActive = PlaybackState.getInstance().isActive();
            if (isServiceActive) {
                sendServiceAction(".action.ACTION_STOP");
            }
            showToast(R.string.info_connect_to_play);
            return;
        }

        // Already playing?
        final boolean isServiceActive = PlaybackState.getInstance().isActive();
        if (isServiceActive) {
            return;
        }

        // A null or empty list leaves playback untouched. The playlist receives a shallow copy
        // from ArrayList.clone, so later changes to the list returned here do not alter its
        // membership, while the Station objects are shared; play starts at index 0 and the titles
        // update right away.
        ArrayList<Station> stations = dataManager.getStations(9);
        if (stations != null && stations.size() > 0) {
            // Clone
            ArrayList<Station> clone = (ArrayList<Station>) stations.clone();

            // Assign to live list
            PlaybackState.getInstance().setPlaylist(clone);

            // Select from the first one
            playStation(stations.get(0));
            updateTitles();
        }
    }

    /**
     * Update UI around selected station / song title / artist name
     */
    public void updateTitles() {
        // Non-empty metadata fields take priority, and the station's name and subtitle fill in
        // otherwise. Example: a song title with an empty artist shows that title above the station
        // subtitle. Without a selected station, both lines show the unknown title.
        try {
            Station station = dataManager.getSelectedStation();
            // Marks the title view selected, which a TextView with marquee ellipsizing needs
            // before it scrolls.
            binding.content.titleText.setSelected(true);
            if (station != null) {
                TrackMetadata.Details details = PlaybackState.getInstance().getMetadata();

                // Title / Summary
                String title = TextUtils.isEmpty(details != null ? details.title : null) ? station.getName() : details.title;
                String artist = TextUtils.isEmpty(details != null ? details.artist : null) ? station.getSubtitle() : details.artist;

                binding.content.titleText.setText(title);
                binding.content.subtitleText.setText(artist);
            } else {
                binding.content.titleText.setText(R.string.title_unknown);
                binding.content.subtitleText.setText(R.string.title_unknown);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update UI when the radio stream has ended
     */
    public void onPlaybackComplete() {
        // The subtitle is cleared so the ended message stands alone, then the service is told to
        // stop.
        binding.content.titleText.setText(R.string.info_radio_ended_title);
        binding.content.subtitleText.setText("");
        sendServiceAction(".action.ACTION_STOP");
    }

    /**
     * @param percent Buffering percent
     */
    public void showBuffering(long percent) {
        // Rotation stops while buffering, even for rotating styles; setPlayingState restarts it on
        // the next play action.
        binding.content.bufferingText.setVisibility(View.VISIBLE);
        binding.content.playingIndicator.setVisibility(View.INVISIBLE);
        stopRotation();

        // A percent of zero or less, including the -1 that PlayerReceiver passes when the extra is
        // missing, keeps the previous buffering text.
        if (percent > 0) {
            String format = getString(R.string.format_buffering);
            // Example: percent 45 becomes the string 45%, which fills the placeholder of the
            // format resource.
            String percentText = String.format(format, percent + "%");
            binding.content.bufferingText.setText(percentText);
        }

        if (binding.content.equalizerView.d()) {
            binding.content.equalizerView.h();
        }
    }

    /**
     * Update UI for play / pause state
     *
     * @param playing Play state
     */
    public void setPlayingState(boolean playing) {
        // Called for play and pause and also for stop and error. It always shows the playing
        // indicator and hides the buffering text, then shows the pause icon while playing and the
        // play icon otherwise.
        binding.content.playingIndicator.setVisibility(View.VISIBLE);
        binding.content.bufferingText.setVisibility(View.INVISIBLE);

        // Change icon
        int resId = playing ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        binding.content.playButton.setImageResource(resId);

        // Animate equalizer
        if (playing) {
            binding.content.equalizerView.a();
        } else {
            binding.content.equalizerView.h();
        }

        // Start / stop the cover rotation for the rotating round styles
        if (playerStyle == 3
                || playerStyle == 6) {
            // Only styles 3 and 6 rotate. stopRotation does nothing when no animation runs, so a
            // pause without rotation is harmless.
            if (playing) startRotation();
            else stopRotation();
        }
    }

    /**
     * Update volume bar position
     */
    public void updateVolumeBar() {
        // Update volume bar
        try {
            // The bar's range follows the music stream's own maximum, so bar steps and device
            // volume steps match; called from setupUi and on resume.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            binding.content.volumeSeekBar.setMax(max);
            binding.content.volumeSeekBar.setProgress(volume);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order matters. loadHomeScreen sets homeScreenKey and setupTransparentBackground sets
     * layoutMode before any cover art loads. The image options and the audio manager exist before
     * updateVolumeBar and updateStationInfo use them, and playerStyle is read just before
     * updateStationInfo so the first cover gets the right shape.
     */
    @Override
    public void setupUi() {
        super.setupUi();

        SettingsPrefs.setServiceActive(this, true);
        setAdsEnabled(true);
        cancelSleepTimer();
        loadHomeScreen();
        showRatingDialog();
        setupTransparentBackground();

        // Defaults
        circleOptions = new CircleOptions();
        backgroundOptions = new BackgroundOptions();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Update volume bar
        updateVolumeBar();
        bindClickListeners();

        // Metadata
        StreamInfo streamInfo = dataManager.getStreamInfo();
        // Falls back to 6, the constructor's default, when there is no stream info.
        playerStyle = (streamInfo != null) ? streamInfo.getPlayerStyle() : 6;
        updateStationInfo();

        binding.content.equalizerView.setAnimationDuration(2_000);
        binding.content.equalizerView.h();

        // Volume seekbar
        binding.content.volumeSeekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {
            }

            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                if (fromUserTouch) {
                    // Only touch changes are written to the stream; changes reported as not from
                    // touch are ignored here. Flags 0 asks for no system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {
            }
        });

        // Start broadcast receiver
        registerPlayerReceiver();

        // A saved instance means the screen is being recreated, so the running player's state and
        // its latest cover art are restored instead of starting playback again. On a fresh start,
        // togglePlayback either toggles an active session or starts the default station.
        if (savedInstance != null) {
            if (isPlayerRunning()) {
                setPlayingState(PlaybackState.getInstance().isPlaying());

                TrackMetadata.Details details = PlaybackState.getInstance().getMetadata();

                // Resume state
                loadCoverArt(details != null ? details.coverUrl : null);
            }
        } else {
            // Toggle playback or start a default radio station
            togglePlayback();
        }
    }

    @Override
    public void mirrorLayout() {
        // After the superclass mirrors the layout, the volume bar and the two side icons are
        // flipped horizontally with a negative x scale.
        super.mirrorLayout();
        binding.content.volumeSeekBar.setScaleX(-1);
        binding.content.leftIcon.setScaleX(-1);
        binding.content.rightIcon.setScaleX(-1);
    }

    @Override
    public void onResumeFromPause() {
        super.onResumeFromPause();
        // Refreshes the bar, because the stream volume can change while the screen is paused.
        updateVolumeBar();
    }

    @Override
    public void onClick(View view) {
        // The current playing station takes priority, and the selected station is used when
        // nothing is playing. name stays null if both are missing.
        Station station = PlaybackState.getInstance().getCurrentStation();
        if (station == null) {
            station = dataManager.getSelectedStation();
        }
        final String name = (station != null) ? station.getName() : null;

        switch (view.getId()) {
            case R.id.fb_play:
                togglePlayback();
                break;
            // Each social case shares its URL under the station name only when that URL is
            // non-empty, so a tap without a link does nothing.
            case R.id.btn_facebook: {
                String fbUrl = station != null ? station.getFacebookUrl() : null;
                if (!TextUtils.isEmpty(fbUrl)) {
                    shareText(name, fbUrl);
                }
            }

            break;
            case R.id.btn_instagram: {
                String instaUrl = station != null ? station.getInstagramUrl() : null;
                if (!TextUtils.isEmpty(instaUrl)) {
                    shareText(name, instaUrl);
                }
            }

            break;
            case R.id.btn_twitter: {
                String twitterUrl = station != null ? station.getTwitterUrl() : null;
                if (!TextUtils.isEmpty(twitterUrl)) {
                    shareText(name, twitterUrl);
                }
            }

            break;
            case R.id.btn_website: {
                String websiteUrl = station != null ? station.getWebsiteUrl() : null;
                if (!TextUtils.isEmpty(websiteUrl)) {
                    shareText(name, websiteUrl);
                }
            }
            break;

            case R.id.btn_share:
                shareStation(station);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            // Search is always hidden on this screen.
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_facebook).setVisible(!TextUtils.isEmpty("URL_FACEBOOK"));
            menu.findItem(R.id.action_insta).setVisible(!TextUtils.isEmpty("URL_INSTAGRAM"));
            menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty("URL_WEBSITE"));
            menu.findItem(R.id.action_twitter).setVisible(!TextUtils.isEmpty("URL_TWITTER"));

            menu.findItem(R.id.action_setting_ads).setVisible(ConsentInformation.getInstance(this).i());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unless the screen is only recreated, the stream is stopped; the rotation and equalizer
        // are cleared and the receiver removed, all before the superclass tears down.
        if (isPlayerRunning() && !isChangingConfigurations()) {
            // Stop service
            sendServiceAction(".action.ACTION_STOP");
        }
        stopRotation();
        binding.content.equalizerView.h();

        // Remove broadcast receiver
        if (receiver != null) {
            // Nulling the field lets a later registerPlayerReceiver call register a new receiver.
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up/down event
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            decreaseVolume();
            return true;
        }

        // Media_pause Android event
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Check connectivity
            boolean isOnline = DeviceUtils.isOnline(this);
            // Pause toggles only while playing, so a pause key pressed during a pause never starts
            // playback.
            if (isOnline && isPlayerRunning() && PlaybackState.getInstance().isPlaying()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }
        // Media_play Android event
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Check connectivity
            boolean isOnline = DeviceUtils.isOnline(this);
            // Play toggles only an active session that is not playing; if it is already playing,
            // the key falls through.
            if (isOnline && isPlayerRunning() && PlaybackState.getInstance().isActive()) {
                // Playing?
                if (!PlaybackState.getInstance().isPlaying()) {
                    sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
            }
        }
        // Media_play_pause Android event
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Check connectivity
            boolean isOnline = DeviceUtils.isOnline(this);
            // Play/pause toggles whenever the player runs, whatever the current paused state.
            if (isOnline && isPlayerRunning()) {
                sendServiceAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles its own item, but the superclass result is always returned
        // afterwards.
        final int id = item.getItemId();

        if (id == R.id.action_sleep_mode) {
            showSleepTimerDialog();
        } else if (id == R.id.action_rate_me) {
            String link = String.format(
                    "https://play.google.com/store/apps/details?id=%1$s",
                    getPackageName()
            );
            // Opens the store page built from this package name and records in settings that the
            // user has rated.
            IntentUtils.openUrl(this, link);
            SettingsPrefs.setRated(this, true);
        } else if (id == R.id.action_share) {
            String link = String.format(
                    "https://play.google.com/store/apps/details?id=%1$s",
                    getPackageName()
            );
            String message = String.format(
                    getString(R.string.info_share_app),
                    getString(R.string.app_name),
                    link
            );
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(intent, getString(R.string.title_menu_share)));
        } else if (id == R.id.action_contact_us) {
            IntentUtils.sendEmail(this, "contact@radio.example", "", "");
        } else if (id == R.id.action_facebook) {
            final String title = getString(R.string.title_facebook);
            shareText(title, "URL_FACEBOOK");
        } else if (id == R.id.action_twitter) {
            final String title = getString(R.string.title_twitter);
            shareText(title, "URL_TWITTER");
        } else if (id == R.id.action_website) {
            final String title = getString(R.string.title_website);
            shareText(title, "URL_WEBSITE");
        } else if (id == R.id.action_insta) {
            final String title = getString(R.string.title_instagram);
            shareText(title, "URL_INSTAGRAM");
        } else if (id == R.id.action_term_of_use) {
            final String title = getString(R.string.title_term_of_use);
            // The format joins the site base and the page name with a slash; the privacy branch
            // does the same.
            String url = String.format(
                    "%1$s/%2$s",
                    "http://radio.example",
                    "term_of_use.php"
            );
            shareText(title, url);
        } else if (id == R.id.action_privacy_policy) {
            final String title = getString(R.string.title_privacy_policy);
            String url = String.format(
                    "%1$s/%2$s",
                    "http://radio.example",
                    "privacy_policy.php"
            );
            shareText(title, url);
        } else if (id == R.id.action_setting_ads) {
            AdManager.getInstance().showConsentForm(this, null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews() {
        // Hands the bound toolbar to the base class.
        setToolbar(binding.toolbar);
    }

    /**
     * Decrease volume by one increment
     */
    public void decreaseVolume() {
        try {
            // Reads the live stream volume rather than the bar, so a change made elsewhere is the
            // base. Example: at 0 the step gives -1, which is clamped back to 0.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume -= 1;
            if (volume < 0) {
                volume = 0;
            }
            // The bar moves before the stream is set, and flags 0 keeps the system volume panel
            // hidden.
            binding.content.volumeSeekBar.setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected ActivityMainBinding createBinding() {
        // Supplies this screen's view binding by inflating its layout with the activity's
        // inflater.
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    /**
     * Increase volume by one increment
     */
    public void increaseVolume() {
        try {
            // Example: with a max of 15, volume 14 becomes 15, and 15 becomes 16, which is clamped
            // back to 15.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume += 1;
            if (volume >= max) {
                volume = max;
            }
            binding.content.volumeSeekBar.setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unpacks player broadcasts. KEY_ACTION names the event, and value carries a cover URL string
     * for the cover-art action or a long for any other action, defaulting to -1 when absent. Null
     * intents, empty or other actions and empty KEY_ACTION values are ignored, and exceptions from
     * the handlers are printed rather than thrown.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action)) {
                        // The full action must equal the package-prefixed name registered in
                        // registerPlayerReceiver.
                        if (action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                            String intentAction = intent.getStringExtra("KEY_ACTION");
                            if (!TextUtils.isEmpty(intentAction)) {
                                if (intentAction.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                    String iconUrl = intent.getStringExtra("value");
                                    loadCoverArt(iconUrl);
                                } else {
                                    long value = intent.getLongExtra("value", -1);
                                    onPlayerAction(intentAction, value);
                                }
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
