/*
 * Launches a screen through Robolectric and acts as the host: each service intent the screen
 * starts is recorded, run on one RadioPlaybackService and logged in actions. start() resets
 * PlaybackState, the service controller and the log, so it must come before the other helpers.
 * pump() then repeats main-looper idling and service commands until both are quiet. The remaining
 * helpers change the network, swap the catalog settings or send a player broadcast, and each one
 * finishes with pump().
 */
package com.ellator.radio.iranianmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataManager;
import unnamed.PlaybackState;
import unnamed.Station;
import unnamed.StreamInfo;

/**
 * Starts a screen as Android does and plays the host's part: each intent that the screen starts
 * is handed to the one playback service.
 */
public final class Screens {
    /**
     * Built lazily from the first started intent and reused afterwards, so every command reaches
     * the same service instance; it stays null until the screen starts the service.
     */
    private static ServiceController<RadioPlaybackService> service;
    /**
     * The actions that reached the service, without the package prefix.
     */
    public static final List<String> actions = new ArrayList<>();

    public static <A extends Activity> ActivityController<A> start(Class<A> screen) {
        PlaybackState.getInstance().reset();
        service = null;
        actions.clear();
        // Registers one-hour media info for each stream URL of type 9 (stations 1 to 8 in the
        // shipped catalog) so ShadowMediaPlayer can prepare whichever one the screen plays.
        for (Station station : DataManager.getInstance(RuntimeEnvironment.getApplication()).getStations(9)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.getStreamUrl()),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        ActivityController<A> controller = Robolectric.buildActivity(screen, launcher).setup();
        controller.windowFocusChanged(true);
        pump();
        return controller;
    }

    /**
     * Runs the main looper and the service until neither has work left.
     */
    public static void pump() {
        Intent next;
        // Idling can start a service, and a command can post more main-thread work, so the loop
        // only ends when an idle pass leaves no started intent behind.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the oldest recorded intent off the queue, so every intent is handled
            // exactly once.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                if (service == null) {
                    service = Robolectric.buildService(RadioPlaybackService.class, next).create();
                }
                // Removing the package name keeps the relative part, for example
                // ".action.ACTION_PLAY", which is the form the tests look for.
                actions.add(next.getAction().substring(RuntimeEnvironment.getApplication().getPackageName().length()));
                service.withIntent(next).startCommand(0, 1);
            }
        } while (next != null);
    }

    public static void click(View view) {
        view.performClick();
        pump();
    }

    /**
     * Switches the network and tells the screens, as the system's connectivity broadcast does.
     */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo means online; a null active network means offline. This
        // can run before start(), as the offline test does.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies nobody, so the broadcast is sent by hand to reach the
        // registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
    }

    /**
     * Replaces the catalog's layout settings, as another data file would give them.
     */
    public static void settings(String json) throws Exception {
        // Builds StreamInfo through its private JSON constructor and sets it into the singleton's
        // streamInfo field. Screens read it when they lay out, so call this before start().
        Constructor<StreamInfo> constructor = StreamInfo.class.getDeclaredConstructor(JSONObject.class);
        constructor.setAccessible(true);
        Field field = DataManager.class.getDeclaredField("streamInfo");
        field.setAccessible(true);
        field.set(DataManager.getInstance(RuntimeEnvironment.getApplication()),
                constructor.newInstance(new JSONObject(json)));
    }

    public static void broadcast(String action, long value) {
        // Goes through the service's own static broadcast helper, so the screen receives the same
        // intent shape the service sends.
        RadioPlaybackService.sendPlayerBroadcast(RuntimeEnvironment.getApplication(), action, value);
        pump();
    }
}
