/*
 * Checks DataManager, taken from the application context, against the bundled radio.json. It
 * covers station lists by type, genres, themes, search, image URLs, favourites that persist across
 * managers, and list comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalog's rules, checked against the shipped assets/radio.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DataManager dm = DataManager.getInstance(app);

    /**
     * Keeps list order, so each assertion checks order as well as membership.
     */
    private static long[] ids(ArrayList<? extends RadioItem> list) {
        return list.stream().mapToLong(RadioItem::getId).toArray();
    }

    @Test
    public void listsFollowTheirTypes() {
        assertArrayEquals(new long[]{1, 2, 3, 4, 5, 6, 7, 8}, ids(dm.getStations(9)));
        assertArrayEquals(new long[]{1, 2, 4, 7}, ids(dm.getStations(2)));
        // Type 5 lists favourites, as the next test shows, and none are set here.
        assertArrayEquals(new long[]{}, ids(dm.getStations(5)));
        assertArrayEquals(new long[]{1, 2, 3, 4, 5}, ids(dm.getGenres()));
        assertArrayEquals(new long[]{1, 2, 3}, ids(dm.getThemes()));
        // Theme colors are ARGB ints, so 0xFFFF512F is fully opaque.
        assertEquals(0xFFFF512F, dm.getThemes().get(0).getStartColor());
        assertArrayEquals(new long[]{2, 8}, ids(dm.getStationsOfGenre(3)));
        // Search ignores case ("kHaBaR" finds station 4), and an empty query finds nothing.
        assertArrayEquals(new long[]{4}, ids(dm.searchStations("kHaBaR")));
        assertArrayEquals(new long[]{2}, ids(dm.searchStations("SANTUR")));
        assertArrayEquals(new long[]{}, ids(dm.searchStations("")));
    }

    @Test
    public void relativeImagesGoUnderTheKey() {
        String key = dm.getHomeScreen().getKey();
        assertEquals(key, dm.getSession().getImagePath());
        Station relative = dm.getStations(9).get(0);
        // A relative image name is prefixed with the key, a null key returns the bare name, and an
        // absolute URL is kept as it is.
        assertEquals("https://radio.example/images/persian_pop.png", relative.getImage(key));
        assertEquals("persian_pop.png", relative.getImage(null));
        assertEquals("https://cdn.radio.example/art/sonnati.jpg", dm.getStations(9).get(1).getImage(key));
    }

    @Test
    public void favouritesOutliveTheCatalog() {
        Station s = dm.getStations(9).get(2);
        assertTrue(dm.toggleFavorite(s));
        // A context whose application context is itself makes getInstance build a second manager,
        // which then reads the same app's saved favourites.
        Context sameDevice = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        DataManager reloaded = DataManager.getInstance(sameDevice);
        assertNotSame(dm, reloaded);
        assertArrayEquals(new long[]{3}, ids(reloaded.getStations(5)));
        assertTrue(reloaded.getStations(9).get(2).isFavorite());
        // toggleFavorite returns the new state: true when a station is added and false when it is
        // removed.
        assertFalse(reloaded.toggleFavorite(s));
        assertFalse(reloaded.getStations(9).get(2).isFavorite());
    }

    @Test
    public void sameListMeansSameOrder() {
        // Each call returns its own list, so swapping other leaves list unchanged and only the
        // order differs.
        ArrayList<Station> list = dm.getStations(9);
        ArrayList<Station> other = dm.getStations(9);
        assertTrue(dm.isSameList(list, other));
        Collections.swap(other, 0, 1);
        assertFalse(dm.isSameList(list, other));
    }
}
