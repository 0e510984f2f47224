/*
 * Reads and writes a few flags and the two theme colours in the private preferences file named
 * settings, which prefs opens again on every call. Writes use apply, so the new value is visible
 * to readers at once and reaches disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small flags and the picked theme colours, kept in one preferences file.
 */
public class SettingsPrefs {
    private static final String KEY_RATED = "rated";
    private static final String KEY_NORMAL_COLOR = "normal_color";
    private static final String KEY_PRESSED_COLOR = "pressed_color";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void setActivityRunning(Context c, boolean b) {
        prefs(c).edit().putBoolean("activity_running", b).apply();
    }

    public static void setServiceActive(Context c, boolean b) {
        prefs(c).edit().putBoolean("service_active", b).apply();
    }

    public static void setRated(Context c, boolean b) {
        prefs(c).edit().putBoolean(KEY_RATED, b).apply();
    }

    public static boolean isRated(Context c) {
        // False until setRated stores true; picking rate me in the options menu is expected to
        // store it.
        return prefs(c).getBoolean(KEY_RATED, false);
    }

    /**
     * 0 means no theme has been picked.
     */
    public static int getNormalColor(Context c) {
        return prefs(c).getInt(KEY_NORMAL_COLOR, 0);
    }

    public static int getPressedColor(Context c) {
        // Reads 0 until setThemeColors runs, the same default as the normal colour.
        return prefs(c).getInt(KEY_PRESSED_COLOR, 0);
    }

    /**
     * Both colours are put in a single edit, so a reader never sees a new normal colour paired
     * with an old pressed one.
     */
    public static void setThemeColors(Context c, int normalColor, int pressedColor) {
        prefs(c).edit().putInt(KEY_NORMAL_COLOR, normalColor).putInt(KEY_PRESSED_COLOR, pressedColor).apply();
    }
}
