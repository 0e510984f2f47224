package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the catalog. Entries are equal by id, so a station held from an earlier catalog
 * (the playlist outlives it) still matches the current one.
 */
public class RadioItem {
    private final long id;
    private final String name;

    RadioItem(JSONObject o) throws JSONException {
        id = o.getLong("id");
        name = o.getString("name");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // getClass instead of instanceof, so a Station and a ThemeItem sharing an id are never
        // equal.
        return o != null && o.getClass() == getClass() && ((RadioItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so equal items land in the same bucket.
        return Long.hashCode(id);
    }
}
