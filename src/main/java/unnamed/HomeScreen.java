package unnamed;

/**
 * The single screen's view of the settings. prepare() brings the stored favourites back into the
 * stations when the screen starts.
 */
public class HomeScreen {
    private final String key;
    private final Callback preparer;

    HomeScreen(String key, Callback preparer) {
        this.key = key;
        this.preparer = preparer;
    }

    /**
     * The base that Station.getImage puts before relative image names.
     */
    public String getKey() {
        return key;
    }

    public void prepare() {
        // Each call re-reads the stored ids and overwrites the favourite flag of every station.
        preparer.run();
    }
}
