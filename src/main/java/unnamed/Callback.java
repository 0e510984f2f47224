package unnamed;

/**
 * A piece of work handed to someone else to run later, such as after an interstitial ad.
 */
public interface Callback {
    /**
     * AdManager skips a null Callback, but HomeScreen.prepare does not check for one.
     */
    void run();
}
