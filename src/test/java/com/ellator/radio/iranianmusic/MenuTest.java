/*
 * Robolectric tests of the options menu on the multi and single station screens. checkMenu clicks
 * through the items both screens share and checks the intent or dialog each one starts; each test
 * then drives the sleep timer through its dialog. The multi test lets five minutes pass and
 * expects a stop action and no running player. The single test checks the countdown label, turns
 * the timer off, arms it again and destroys the screen, then shows that no action is recorded once
 * the screen is gone.
 */
package com.ellator.radio.iranianmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.SettingsPrefs;

/**
 * The options menu that both screens share, each through its own handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Share and privacy policy wrap their intent in a chooser, so this asserts the chooser action
     * and unwraps the real intent from EXTRA_INTENT.
     */
    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The menu belongs to the toolbar with id toolbar, so items are looked up there rather than in
     * an options menu of the activity.
     */
    private static Menu menu(XRadioFragmentActivity<?> activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Advances the main looper's clock by whole minutes, running any delayed work that falls due
     * in that span, such as timer ticks, and then calls Screens.pump.
     */
    private static void idle(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        Screens.pump();
    }

    /**
     * Opens the sleep dialog and clicks list row choice; the tests' expected labels show that row
     * 0 turns the timer off and row 1 sets five minutes.
     */
    private static void pickSleepTime(ShadowActivity menu, int choice) {
        menu.clickMenuItem(R.id.action_sleep_mode);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
        Screens.pump();
    }

    private static ShadowActivity checkMenu(XRadioFragmentActivity<?> activity) {
        ShadowActivity menu = shadowOf(activity);
        assertTrue(menu(activity).findItem(R.id.action_setting_ads).isVisible());
        // Rate me must start a view intent and also mark the app as rated in SettingsPrefs.
        menu.clickMenuItem(R.id.action_rate_me);
        assertEquals(Intent.ACTION_VIEW, menu.getNextStartedActivity().getAction());
        assertTrue(SettingsPrefs.isRated(activity));
        menu.clickMenuItem(R.id.action_share);
        assertTrue(inner(menu.getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .contains(activity.getString(R.string.app_name)));
        // Contact us starts a mailto intent addressed to the app's contact address.
        menu.clickMenuItem(R.id.action_contact_us);
        assertEquals("mailto:contact@radio.example", menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.action_privacy_policy);
        assertEquals("http://radio.example/privacy_policy.php",
                inner(menu.getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        // Ads settings shows a dialog rather than starting an activity.
        menu.clickMenuItem(R.id.action_setting_ads);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return menu;
    }

    @Test
    public void multiMenuWorksAndItsSleepTimerStopsPlayback() {
        XMultiRadioMainActivity activity = Screens.start(XMultiRadioMainActivity.class).get();
        ShadowActivity menu = checkMenu(activity);
        // The timer needs playback to stop, so the first station of getStations(2) is played
        // first, with that same list as its playlist.
        activity.playStation(activity.dataManager.getStations(2).get(0), activity.dataManager.getStations(2));
        Screens.pump();
        pickSleepTime(menu, 1);
        // Choice 1 shows as five minutes on the full player's sleep label.
        assertEquals("Sleep in 05:00", ((TextView) activity.findViewById(R.id.tv_drag_sleep)).getText().toString());
        // Five idle minutes let the timer run out, and the stop action must then appear in
        // Screens.actions with the player no longer running.
        idle(5);
        assertTrue(Screens.actions.contains(".action.ACTION_STOP"));
        assertFalse(activity.isPlayerRunning());
    }

    @Test
    public void singleMenuHidesSearchAndOffCancelsTheSleepTimer() {
        ActivityController<XSingleRadioMainActivity> controller = Screens.start(XSingleRadioMainActivity.class);
        ShadowActivity menu = checkMenu(controller.get());
        // Unlike the other items checked, search is hidden on the single station screen.
        assertFalse(menu(controller.get()).findItem(R.id.action_search).isVisible());
        pickSleepTime(menu, 1);
        TextView sleep = controller.get().findViewById(R.id.sleep_timer_text);
        assertEquals("05:00", sleep.getText().toString());
        // Choice 0 turns the timer off and hides its label, leaving it invisible rather than gone.
        pickSleepTime(menu, 0);
        assertEquals(View.INVISIBLE, sleep.getVisibility());
        // The timer is armed again and the screen is then finished and destroyed, with the
        // recorded actions cleared afterwards. Idling six minutes, one past the five-minute timer,
        // must record nothing, so destroying the screen has to cancel the timer.
        pickSleepTime(menu, 1);
        controller.get().finish();
        controller.pause().stop().destroy();
        Screens.pump();
        Screens.actions.clear();
        idle(6);
        assertTrue(Screens.actions.isEmpty());
    }
}
