package unnamed;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A colour theme: the two ends of the gradient behind the player bar.
 */
public class ThemeItem extends RadioItem {
    private final int startColor;
    private final int endColor;

    ThemeItem(JSONObject o) throws JSONException {
        super(o);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read, so
        // the whole item fails to build.
        startColor = Color.parseColor(o.getString("start_color"));
        endColor = Color.parseColor(o.getString("end_color"));
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}
