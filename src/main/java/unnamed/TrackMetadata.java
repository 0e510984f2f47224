package unnamed;

/**
 * Song info read from the stream's ICY metadata.
 */
public class TrackMetadata {

    /**
     * Plain mutable holder whose fields start null until something fills them.
     */
    public static class Details {
        public String title;
        public String artist;
        public String coverUrl;
    }
}
