package unnamed;

/**
 * The multi screen's view of the settings. load() brings the stored favourites back into the
 * stations when the screen starts.
 */
public class Session {
    private final boolean allowMore;
    private final String imagePath;
    private final Callback loader;

    /**
     * loader must not be null, or load throws.
     */
    Session(boolean allowMore, String imagePath, Callback loader) {
        this.allowMore = allowMore;
        this.imagePath = imagePath;
        this.loader = loader;
    }

    public boolean isAllowMore() {
        return allowMore;
    }

    /**
     * The base that Station.getImage puts before relative image names.
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Runs the callback on every call; calling it twice runs it twice.
     */
    public void load() {
        loader.run();
    }
}
