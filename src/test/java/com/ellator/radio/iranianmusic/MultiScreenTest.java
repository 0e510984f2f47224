/*
 * Robolectric tests of the multi-station screen, each starting a fresh activity through
 * Screens.start. They drive the screen as a user would, through tabs, list rows, the player bar
 * and its bottom sheet, search, media and volume keys, player broadcasts and the network state.
 * Each then checks PlaybackState, the views and the actions that Screens records. The list helpers
 * measure and lay out a RecyclerView by hand so that its rows exist to click, and Screens.pump
 * follows each step that posts work to the main thread.
 */
package com.ellator.radio.iranianmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ellator.radio.iranianmusic.fragment.FragmentFavorite;
import com.ellator.radio.iranianmusic.fragment.FragmentGenre;
import com.ellator.radio.iranianmusic.fragment.FragmentTheme;
import com.ellator.radio.iranianmusic.fragment.FragmentTopChart;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.PlaybackState;
import unnamed.SettingsPrefs;
import unnamed.Station;

@RunWith(RobolectricTestRunner.class)
public class MultiScreenTest {
    /**
     * Set before each test by start. Tests that recreate the screen read the new instance from
     * controller.get, because activity still holds the old one.
     */
    private ActivityController<XMultiRadioMainActivity> controller;
    private XMultiRadioMainActivity activity;

    @Before
    public void start() {
        controller = Screens.start(XMultiRadioMainActivity.class);
        activity = controller.get();
    }

    /**
     * The list is measured at 480 by 2000 pixels and laid out here so its rows get bound; a
     * RecyclerView that has not been laid out has no view holders for
     * findViewHolderForAdapterPosition to return.
     */
    private RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.list_radio);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Returns the list of the first attached fragment of the given type; if none is attached, an
     * assertion error naming the type fails the test.
     */
    private RecyclerView list(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return list(fragment);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Only rows that fit within the 2000-pixel layout height have a view holder to return.
     */
    private View row(Class<? extends Fragment> type, int position) {
        return list(type).findViewHolderForAdapterPosition(position).itemView;
    }

    private void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        Screens.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls onKeyDown directly with a down event and returns whether the screen consumed it, which
     * the tests compare against whether the key should apply.
     */
    private boolean key(int keyCode) {
        boolean handled = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Screens.pump();
        return handled;
    }

    /**
     * Taps the first top chart row and returns the station expected at that position, the first of
     * getStations(2).
     */
    private Station playFirst() {
        Screens.click(row(FragmentTopChart.class, 0));
        return activity.dataManager.getStations(2).get(0);
    }

    @Test
    public void startsOnTopChartKeepsItWhenTurnedAndTheTabAcrossRecreation() {
        // The screen opens titled Home, with four tabs and four top chart stations.
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(4, list(FragmentTopChart.class).getAdapter().getItemCount());
        playFirst();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation must be handled in place, keeping the same activity and sending no stop
        // action.
        controller.configurationChange(landscape);
        Screens.pump();
        assertSame(activity, controller.get());
        assertFalse(Screens.actions.contains(".action.ACTION_STOP"));
        selectTab(2);
        // A full recreation must restore tab 2 and keep playing, since playback state lives in
        // PlaybackState and not in the activity.
        controller.recreate();
        Screens.pump();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void aCountOfZeroDropsItsTab() throws Exception {
        // With a discover count of 0 and a theme count of 2, one tab is dropped, leaving three
        // tabs with Favorite at index 1.
        Screens.settings("{\"discover_count\": 0, \"theme_count\": 2}");
        TabLayout tabs = Screens.start(XMultiRadioMainActivity.class).get().findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Favorite", tabs.getTabAt(1).getText());
    }

    @Test
    public void selectingATabLoadsItsPage() {
        // The genre page stays empty until its tab is selected. Selecting tab 1 fills it with five
        // genres, and selecting tab 3 fills the theme page with three.
        assertEquals(0, list(FragmentGenre.class).getAdapter().getItemCount());
        selectTab(1);
        assertEquals(5, list(FragmentGenre.class).getAdapter().getItemCount());
        selectTab(3);
        assertEquals(3, list(FragmentTheme.class).getAdapter().getItemCount());
    }

    @Test
    public void tappingAStationPlaysItOnlyWhenOnlineAndNew() {
        // While offline, a tap only shows the connect toast and sends no play action.
        Screens.setOnline(false);
        playFirst();
        assertEquals(activity.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.actions.contains(".action.ACTION_PLAY"));
        Screens.setOnline(true);
        // Once online, the bar appears showing the station's name and tags with a pause icon,
        // because playback has started.
        Station station = playFirst();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_bar).getVisibility());
        assertEquals(station.getName(), text(R.id.tv_name));
        assertEquals(station.getTags(), text(R.id.tv_info));
        assertTrue(PlaybackState.getInstance().isPlaying());
        assertEquals(R.drawable.ic_pause_white_36dp,
                shadowOf(((ImageView) activity.findViewById(R.id.btn_small_play)).getDrawable()).getCreatedFromResId());
        // Tapping the station that is already current sends nothing, since selectStation refuses a
        // repeat.
        Screens.actions.clear();
        playFirst();
        assertTrue(Screens.actions.isEmpty());
    }

    @Test
    public void playerBarButtonsReachTheService() {
        playFirst();
        // Next and previous step through the list the tap started from, moving from station 0 to 1
        // and back; play then toggles playing off and on.
        Screens.click(activity.findViewById(R.id.btn_small_next));
        assertEquals(activity.dataManager.getStations(2).get(1), PlaybackState.getInstance().getCurrentStation());
        Screens.click(activity.findViewById(R.id.btn_small_prev));
        assertEquals(activity.dataManager.getStations(2).get(0), PlaybackState.getInstance().getCurrentStation());
        Screens.click(activity.findViewById(R.id.btn_small_play));
        assertFalse(PlaybackState.getInstance().isPlaying());
        Screens.click(activity.findViewById(R.id.btn_small_play));
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void barOpensTheFullPlayerWhereVolumeKeysWorkUntilBack() {
        Station station = playFirst();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.player_bar));
        // While the sheet is collapsed, the screen does not consume volume keys. Once the mini bar
        // expands the sheet it does, raising the music stream by one step.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        Screens.click(activity.findViewById(R.id.layout_small_player));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(station.getName(), text(R.id.tv_drag_name));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back collapses the sheet instead of leaving, and one second of looper time lets the
        // sheet settle.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        // A hidden sheet comes back collapsed when another station is tapped.
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.click(row(FragmentTopChart.class, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void searchShowsResultsInOneScreenUntilBack() {
        // Submitting a query opens one search fragment under a fixed tag. POP matches three
        // stations; the second query, santur, reuses the same fragment, which now lists one.
        activity.searchView.setQuery("POP", true);
        Screens.pump();
        assertEquals("Search", activity.getSupportActionBar().getTitle());
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");
        assertEquals(3, list(search).getAdapter().getItemCount());
        activity.searchView.setQuery("santur", true);
        Screens.pump();
        assertEquals(search, activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH"));
        assertEquals(1, list(search).getAdapter().getItemCount());
        // Back restores the title and the tab pager and hides the container that held the search
        // fragment.
        activity.onBackPressed();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void tappingAGenreOpensItsStationsUntilBack() {
        selectTab(1);
        // The first genre row opens its three stations under the title Pop, and back leaves the
        // fragment stack empty.
        Screens.click(row(FragmentGenre.class, 0));
        assertEquals("Pop", activity.getSupportActionBar().getTitle());
        Fragment genre = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_GENRE");
        assertEquals(3, list(genre).getAdapter().getItemCount());
        activity.onBackPressed();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertTrue(activity.fragmentStack.isEmpty());
    }

    @Test
    public void favouriteTogglesReachTheFavoriteTab() {
        // Row 1's favourite button adds one favourite and the full player's button adds a second;
        // tapping row 1 again removes it, bringing the count from 2 back to 1.
        Screens.click(row(FragmentTopChart.class, 1).findViewById(R.id.btn_radio_favorite));
        assertEquals(1, list(FragmentFavorite.class).getAdapter().getItemCount());
        playFirst();
        Screens.click(activity.findViewById(R.id.btn_drag_favorite));
        assertEquals(2, list(FragmentFavorite.class).getAdapter().getItemCount());
        Screens.click(row(FragmentTopChart.class, 1).findViewById(R.id.btn_radio_favorite));
        assertEquals(1, list(FragmentFavorite.class).getAdapter().getItemCount());
    }

    @Test
    public void pickingAThemeColoursThePlayerBar() {
        // Picking the first theme stores its start colour as the normal colour and gives the mini
        // bar a gradient background.
        selectTab(3);
        Screens.click(row(FragmentTheme.class, 0));
        assertEquals(activity.dataManager.getThemes().get(0).getStartColor(), SettingsPrefs.getNormalColor(activity));
        assertTrue(activity.findViewById(R.id.layout_small_player).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void playerBroadcastsShowOnTheBarAndFullPlayer() {
        playFirst();
        // A value of 65,000 sent with the sleep broadcast shows as 01:05, that is 65 seconds, so
        // the value is read as milliseconds.
        Screens.broadcast(".action.ACTION_UPDATE_SLEEP_MODE", 65_000);
        assertTrue(text(R.id.tv_drag_sleep).contains("01:05"));
        // A completed stream shows the ended title. An error shows the play error toast and hides
        // the bar; the same error while offline shows the connect toast instead.
        Screens.broadcast(".action.ACTION_COMPLETE", -1);
        assertEquals(activity.getString(R.string.info_radio_ended_title), text(R.id.tv_info));
        Screens.broadcast(".action.ACTION_ERROR", -1);
        assertEquals(activity.getString(R.string.info_play_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.player_bar).getVisibility());
        Screens.setOnline(false);
        Screens.broadcast(".action.ACTION_ERROR", -1);
        assertEquals(activity.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaKeysReachTheServiceOnlyWhenTheyApply() {
        // Next is not handled with no station playing. While playing, play is not handled but
        // pause is; after that, play and next are handled, and next moves to the second station.
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        playFirst();
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(PlaybackState.getInstance().isPlaying());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(activity.dataManager.getStations(2).get(1), PlaybackState.getInstance().getCurrentStation());
    }

    @Test
    public void everyThirdPickGoesThroughTheInterstitialAndStillPlays() {
        // Rows 0, 1 and 2 are tapped in turn, and the third pick must still end up current and
        // playing.
        for (int i = 0; i < 3; i++) {
            Screens.click(row(FragmentTopChart.class, i));
        }
        assertEquals(activity.dataManager.getStations(2).get(2), PlaybackState.getInstance().getCurrentStation());
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void aLostConnectionPausesUntilOnlineAgain() {
        // Going offline while the stream is loading marks the connection lost, stops playing and
        // shows the play button. Tapping the button sends nothing until the network is back, and
        // then playback resumes by itself.
        playFirst();
        Screens.broadcast(".action.ACTION_LOADING", -1);
        Screens.setOnline(false);
        assertTrue(activity.connectionLost);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_small_play).getVisibility());
        assertFalse(PlaybackState.getInstance().isPlaying());
        Screens.actions.clear();
        Screens.click(activity.findViewById(R.id.btn_small_play));
        assertTrue(Screens.actions.isEmpty());
        Screens.setOnline(true);
        assertFalse(activity.connectionLost);
        assertTrue(PlaybackState.getInstance().isPlaying());
    }

    @Test
    public void leavingStopsPlaybackAndDestroyingUnregisters() {
        // Finishing and destroying the screen must send the stop action, clear the active flag,
        // and leave no receiver registered for the player broadcast action.
        playFirst();
        activity.finish();
        controller.pause().stop().destroy();
        Screens.pump();
        assertTrue(Screens.actions.contains(".action.ACTION_STOP"));
        assertFalse(PlaybackState.getInstance().isActive());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(activity.getPackageName() + ".action.ACTION_BROADCAST_PLAYER")).isEmpty());
    }
}
