/*
 * Builds the catalog once per application context by reading the whole JSON asset, then marks
 * favourites from the saved id set. Queries filter the single list of stations in catalog order
 * into new lists, so callers can't reorder the catalog. Session and HomeScreen get loadFavorites
 * as their callback, so either one can read the saved favourites into the stations again.
 * toggleFavorite is the only writer, and it saves the full set each time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The catalog: settings, genres, themes and stations from assets/radio.json, and the favourites
 * kept on the device as a set of station ids.
 */
public class DataManager {
    private static final String KEY_IDS = "station_ids";
    /**
     * Replaced, never cleared, when the application context changes.
     */
    private static DataManager instance;

    private final Context context;
    private final Session session;
    private final HomeScreen homeScreen;
    private final StreamInfo streamInfo;
    private final ArrayList<Genre> genres = new ArrayList<>();
    private final ArrayList<ThemeItem> themes = new ArrayList<>();
    private final ArrayList<Station> stations = new ArrayList<>();

    /**
     * One catalog per application: a new one (as each Robolectric test has) reads the asset and
     * the preferences again.
     */
    public static synchronized DataManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The contexts are compared by identity, not with equals.
        if (instance == null || instance.context != app) {
            instance = new DataManager(app);
        }
        return instance;
    }

    private DataManager(Context context) {
        this.context = context;
        // try-with-resources closes the asset even when parsing fails.
        try (InputStream in = context.getAssets().open("radio.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole file is collected before decoding, so a multi-byte UTF-8 character split
            // across two buffers stays intact.
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONObject settings = root.getJSONObject("settings");
            // A missing "image_path" gives null, not an empty string.
            String imagePath = settings.optString("image_path", null);
            streamInfo = new StreamInfo(settings);
            session = new Session(settings.optBoolean("allow_more"), imagePath, this::loadFavorites);
            homeScreen = new HomeScreen(imagePath, this::loadFavorites);
            // getJSONArray throws when a key is missing, so "settings", "genres", "themes" and
            // "stations" are all required, and any of them missing makes the constructor fail.
            JSONArray a = root.getJSONArray("genres");
            for (int i = 0; i < a.length(); i++) {
                genres.add(new Genre(a.getJSONObject(i)));
            }
            a = root.getJSONArray("themes");
            for (int i = 0; i < a.length(); i++) {
                themes.add(new ThemeItem(a.getJSONObject(i)));
            }
            a = root.getJSONArray("stations");
            for (int i = 0; i < a.length(); i++) {
                stations.add(new Station(a.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("assets/radio.json cannot be read", e);
        }
        // Runs after every station is parsed, so each one gets its saved state.
        loadFavorites();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    private void loadFavorites() {
        // With nothing saved the default is empty, so no station is a favourite. The returned set
        // is only read here.
        Set<String> ids = prefs().getStringSet(KEY_IDS, new HashSet<>());
        for (Station s : stations) {
            // Ids are saved as decimal strings, so a station with id 12 is found as "12".
            s.setFavorite(ids.contains(String.valueOf(s.getId())));
        }
    }

    private interface Filter {
        boolean accepts(Station s);
    }

    /**
     * Returns a new list in catalog order on every call, holding the catalog's own Station
     * objects.
     */
    private ArrayList<Station> filter(Filter filter) {
        ArrayList<Station> list = new ArrayList<>();
        for (Station s : stations) {
            if (filter.accepts(s)) {
                list.add(s);
            }
        }
        return list;
    }

    public Session getSession() {
        return session;
    }

    public HomeScreen getHomeScreen() {
        return homeScreen;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    /**
     * Type 2 is the top chart, 5 the favourites; 9 (and any other type) is every station.
     */
    public ArrayList<Station> getStations(int type) {
        // A top-chart station that is not a favourite, for example, passes for type 2, fails for
        // type 5 and passes for type 9.
        return filter(s -> (type != 2 || s.topChart) && (type != 5 || s.isFavorite()));
    }

    public ArrayList<Station> getStationsOfGenre(long catId) {
        return filter(s -> {
            // A station is added at most once, even if it lists the same genre twice.
            for (long id : s.genreIds) {
                if (id == catId) {
                    return true;
                }
            }
            return false;
        });
    }

    public ArrayList<Station> searchStations(String query) {
        // A null or blank query returns nothing rather than every station.
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the device's
        // language. For example, "  Pop " becomes "pop" and matches tags "Pop, Dance".
        String q = query.trim().toLowerCase(Locale.ROOT);
        return filter(s -> contains(s.getName(), q) || contains(s.getTags(), q));
    }

    private static boolean contains(String text, String q) {
        // A null name or null tags never match.
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    public ArrayList<Genre> getGenres() {
        // A copy, so callers can change the list without touching the catalog, though they share
        // its elements.
        return new ArrayList<>(genres);
    }

    public ArrayList<ThemeItem> getThemes() {
        return new ArrayList<>(themes);
    }

    /**
     * The station being played, else the first one, which is what the single screen starts.
     */
    public Station getSelectedStation() {
        Station current = PlaybackState.getInstance().getCurrentStation();
        // Null only when nothing is playing and the catalog has no stations.
        return (current != null || stations.isEmpty()) ? current : stations.get(0);
    }

    public boolean isSameList(List<Station> a, List<Station> b) {
        // Null-safe: two nulls are equal. Lists compare element by element with Station.equals.
        return Objects.equals(a, b);
    }

    /**
     * The given station may come from an earlier catalog, so the catalog's one with its id is
     * flipped too.
     */
    public boolean toggleFavorite(Station station) {
        // The new state comes from the given object, which may be another copy than the catalog's.
        boolean favorite = !station.isFavorite();
        station.setFavorite(favorite);
        // The set is rebuilt from the catalog's stations on each call, so the saved ids are
        // exactly the current favourites in the catalog.
        Set<String> ids = new HashSet<>();
        for (Station s : stations) {
            if (s.equals(station)) {
                s.setFavorite(favorite);
            }
            if (s.isFavorite()) {
                ids.add(String.valueOf(s.getId()));
            }
        }
        // A fresh set is saved, since a set read from SharedPreferences must not be changed in
        // place. apply writes in the background.
        prefs().edit().putStringSet(KEY_IDS, ids).apply();
        return favorite;
    }
}
