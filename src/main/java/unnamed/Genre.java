package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A genre of the discover tab; its id is what stations list under "genres".
 */
public class Genre extends RadioItem {
    Genre(JSONObject o) throws JSONException {
        // Every field comes from RadioItem, and a malformed entry throws JSONException.
        super(o);
    }
}
