package unnamed;

import org.json.JSONObject;

/**
 * The asset's layout settings: how many discover and theme items the tabs get, and how the
 * screens and the player look.
 */
public class StreamInfo {
    private final int uiStyle;
    private final int discoverCount;
    private final int themeCount;
    private final int layoutMode;
    private final int playerStyle;

    StreamInfo(JSONObject settings) {
        // optInt gives 0 for a missing or non-numeric key, so an empty settings object yields all
        // zeros. A count of 0 drops its tab, as MultiScreenTest shows.
        uiStyle = settings.optInt("ui_style");
        discoverCount = settings.optInt("discover_count");
        themeCount = settings.optInt("theme_count");
        layoutMode = settings.optInt("layout_mode");
        playerStyle = settings.optInt("player_style");
    }

    public int getUiStyle() {
        return uiStyle;
    }

    public int getDiscoverCount() {
        return discoverCount;
    }

    public int getThemeCount() {
        return themeCount;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public int getPlayerStyle() {
        return playerStyle;
    }
}
