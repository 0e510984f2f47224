package unnamed;

/**
 * Cover art of the current song, when the stream names an image.
 */
public class CoverArtInfo {

    public static class Entry {
        /**
         * Null until something sets it, so readers must allow for that.
         */
        public String url;
    }
}
