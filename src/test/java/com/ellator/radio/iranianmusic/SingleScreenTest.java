/*
 * UI tests of XSingleRadioMainActivity launched through Screens, so every service intent it starts
 * really runs and is logged in Screens.actions. Each test starts a fresh screen and then reads
 * views by id, toasts, dialogs, the AudioManager and the shared PlaybackState. Tests that recreate
 * the activity keep using the controller and refresh activity afterwards.
 */
package com.ellator.radio.iranianmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.equalizer.widget.EqualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PlaybackState;
import unnamed.TrackMetadata;

@RunWith(RobolectricTestRunner.class)
public class SingleScreenTest {
    /**
     * The controller drives lifecycle steps such as pause/resume, configuration changes and
     * recreate.
     */
    private ActivityController<XSingleRadioMainActivity> controller;
    /**
     * Must be refreshed from the controller after recreate, because the old instance is then
     * destroyed.
     */
    private XSingleRadioMainActivity activity;

    private void start() {
        controller = Screens.start(XSingleRadioMainActivity.class);
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads the music stream volume, which the volume bar and the volume keys are expected to
     * mirror.
     */
    private int volume() {
        return activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void startShowsTheFirstStationAndPlaysIt() {
        start();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals("Persian Pop Radio", text(R.id.title_text));
        assertEquals(View.VISIBLE, view(R.id.img_facebook).getVisibility());
        assertEquals(volume(), ((SeekBar) view(R.id.volume_seek_bar)).getProgress());
        // The screen starts playing its first station on launch without any user action.
        assertTrue(PlaybackState.getInstance().isPlaying());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // At least one receiver must be registered with RECEIVER_NOT_EXPORTED.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.flags == android.content.Context.RECEIVER_NOT_EXPORTED));
        // Back does not finish the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "fa")
    public void rightToLeftLayoutsAreMirrored() {
        start();
        // The "fa" qualifier gives a right-to-left locale, and these views are mirrored by a
        // horizontal scale of -1.
        assertEquals(-1f, view(R.id.volume_seek_bar).getScaleX(), 0f);
        assertEquals(-1f, view(R.id.left_icon).getScaleX(), 0f);
    }

    @Test
    public void offlineStartShowsTheMessageAndPlaysNothing() {
        // Going offline before start means the screen's first connectivity check already fails.
        Screens.setOnline(false);
        start();
        assertEquals(activity.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
        // The log holds only what reached the service, so this proves no play command was sent at
        // all.
        assertFalse(Screens.actions.contains(".action.ACTION_PLAY"));
    }

    @Test
    public void playButtonTogglesOrStartsTheDefaultStation() {
        start();
        // The screen is already playing after start, so the first click pauses it.
        Screens.click(view(R.id.fb_play));
        assertFalse(PlaybackState.getInstance().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp,
                shadowOf(((ImageView) view(R.id.fb_play)).getDrawable()).getCreatedFromResId());
        // STOP leaves no current station, so the second click has to start the default station
        // rather than toggle.
        activity.sendServiceAction(".action.ACTION_STOP");
        Screens.pump();
        Screens.click(view(R.id.fb_play));
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void playerBroadcastsShowOnScreen() {
        start();
        EqualizerView equalizer = (EqualizerView) view(R.id.equalizer_view);
        // d() reports whether the equalizer bars are animating; they should be while playing.
        assertTrue(equalizer.d());
        // -1 stands for "no value" on actions that carry none.
        Screens.broadcast(".action.ACTION_LOADING", -1);
        assertEquals(View.VISIBLE, view(R.id.loading_indicator).getVisibility());
        Screens.broadcast(".action.ACTION_BUFFERING", 50);
        // The buffering value is shown as a percentage, so 50 becomes "Buffering 50%".
        assertEquals("Buffering 50%", text(R.id.buffering_text));
        Screens.broadcast(".action.ACTION_PAUSE", -1);
        assertFalse(equalizer.d());
        // Calls the handler directly, which skips the broadcast and pump.
        activity.onPlayerAction(".action.ACTION_PLAY", -1);
        assertNotNull(view(R.id.cover_image).getAnimation());
        TrackMetadata.Details details = new TrackMetadata.Details();
        details.title = "Title";
        details.artist = "Artist";
        PlaybackState.getInstance().setMetadata(details);
        Screens.broadcast(".action.ACTION_UPDATE_INFO", -1);
        assertEquals("Title", text(R.id.title_text));
        assertEquals("Artist", text(R.id.subtitle_text));
        // The sleep-mode value is in milliseconds: 65_000 ms is 65 s, shown as 01:05 in minutes
        // and seconds.
        Screens.broadcast(".action.ACTION_UPDATE_SLEEP_MODE", 65_000);
        assertEquals("01:05", text(R.id.sleep_timer_text));
        Screens.broadcast(".action.ACTION_LOADING", -1);
        // An error hides the loading indicator that the previous LOADING showed.
        Screens.broadcast(".action.ACTION_ERROR", -1);
        assertEquals(View.INVISIBLE, view(R.id.loading_indicator).getVisibility());
        assertEquals(activity.getString(R.string.info_play_error), ShadowToast.getTextOfLatestToast());
        Screens.setOnline(false);
        // The same error gives the connection message when offline and the play-error message when
        // online.
        Screens.broadcast(".action.ACTION_ERROR", -1);
        assertEquals(activity.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
        // COMPLETE shows the ended title and makes the screen send STOP to the service.
        Screens.broadcast(".action.ACTION_COMPLETE", -1);
        assertEquals(activity.getString(R.string.info_radio_ended_title), text(R.id.title_text));
        assertTrue(Screens.actions.contains(".action.ACTION_STOP"));
    }

    @Test
    public void socialButtonsShareOnlyTheLinksTheStationHas() {
        start();
        Screens.click(view(R.id.btn_facebook));
        // Sharing opens a chooser whose wrapped intent carries the station's link as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://facebook.com/radio.example",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // The next station has no Facebook link, so its button starts nothing, while the general
        // share button still opens a chooser.
        activity.sendServiceAction(".action.ACTION_NEXT");
        Screens.pump();
        Screens.click(view(R.id.btn_facebook));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Screens.click(view(R.id.btn_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void volumeFollowsTheBarAndTheKeysWithinRange() {
        start();
        SeekBar bar = (SeekBar) view(R.id.volume_seek_bar);
        // Calls the listener as if the user had dragged the bar to 0.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertEquals(0, volume());
        // Volume down at 0 stays at 0.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(0, volume());
        int max = activity.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, max, true);
        // Volume up at the maximum stays at the maximum, and the bar follows the keys.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(max, volume());
        assertEquals(max, bar.getProgress());
        // Volume set from outside the screen is picked up again on resume, so the bar shows 3.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        controller.pause().resume();
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void layoutModeOneShowsTheCoverBehindTheScreen() throws Exception {
        // Must run before start, because the screen reads layout_mode and player_style while it
        // builds the layout.
        Screens.settings("{\"layout_mode\": 1, \"player_style\": 1}");
        start();
        assertEquals(View.VISIBLE, view(R.id.transparent_overlay).getVisibility());
        // With layout mode 1 the content background is fully transparent (color 0), so the overlay
        // and the cover show through.
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) view(R.id.content).getBackground()).getColor());
    }

    @Test
    public void turningKeepsTheScreenAndRecreationKeepsThePlayState() {
        start();
        // Clears the log so only actions caused by the configuration change are checked.
        Screens.actions.clear();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Screens.pump();
        // The same instance means the rotation was handled in place, with no recreation and no
        // STOP.
        assertSame(activity, controller.get());
        assertFalse(Screens.actions.contains(".action.ACTION_STOP"));
        EqualizerView equalizer = (EqualizerView) view(R.id.equalizer_view);
        // Recreation destroys the old instance, and its equalizer stops.
        controller.recreate();
        assertFalse(equalizer.d());
        activity = controller.get();
        // The new instance takes the pause icon from PlaybackState, which still reports playing,
        // and must not send PLAY again.
        assertEquals(R.drawable.ic_pause_white_36dp,
                shadowOf(((ImageView) view(R.id.fb_play)).getDrawable()).getCreatedFromResId());
        Screens.pump();
        assertFalse(Screens.actions.contains(".action.ACTION_PLAY"));
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void mediaKeysReachTheServiceOnlyWhenTheyApply() {
        start();
        // Keys that do not change the current state return false and send nothing: PLAY while
        // playing, or PAUSE once paused.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null));
        Screens.pump();
        // pump() has carried out the pause, so now PAUSE is the key that no longer applies and
        // PLAY does.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null));
        Screens.setOnline(false);
        // Offline, PLAY_PAUSE is refused even though playback is paused.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
    }

    @Test
    public void leavingStopsPlaybackAndTheSleepTimer() {
        start();
        // Finishing before destroy marks a real exit rather than a rotation, and that is what
        // makes the screen send STOP.
        activity.finish();
        controller.pause().stop().destroy();
        Screens.pump();
        assertTrue(Screens.actions.contains(".action.ACTION_STOP"));
        assertFalse(PlaybackState.getInstance().isActive());
    }
}
