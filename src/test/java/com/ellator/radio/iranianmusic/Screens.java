package com.ellator.radio.iranianmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.DataManager;
import unnamed.PlaybackState;
import unnamed.Station;

/**
 * Starts a screen as Android does and plays the host's part: each intent that the screen starts
 * is handed to the one playback service.
 */
public final class Screens {
    private static ServiceController<RadioPlaybackService> service;

    public static <A extends Activity> ActivityController<A> start(Class<A> screen) {
        PlaybackState.getInstance().reset();
        service = null;
        for (Station station : DataManager.getInstance(RuntimeEnvironment.getApplication()).getStations(9)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.getStreamUrl()),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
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
        do {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                if (service == null) {
                    service = Robolectric.buildService(RadioPlaybackService.class, next).create();
                }
                service.withIntent(next).startCommand(0, 1);
            }
        } while (next != null);
    }
}
