package unnamed;

import java.util.ArrayList;

/**
 * What the playback service is doing, shared with the screens so a recreated screen can show it
 * again. The service writes it on the main thread; the screens only read it, apart from the
 * playlist and the station pick.
 */
public class PlaybackState {
    /**
     * One shared instance for the whole process, so a recreated screen reads the same state the
     * service wrote.
     */
    private static PlaybackState instance;

    private ArrayList<Station> playlist;
    private Station currentStation;
    private boolean active;
    private boolean playerReady;
    private boolean playing;
    private boolean loading;
    private TrackMetadata.Details metadata;
    private CoverArtInfo.Entry coverArt;

    /**
     * Synchronized so two threads cannot each create an instance. The fields themselves are not
     * guarded and belong to the main thread.
     */
    public static synchronized PlaybackState getInstance() {
        if (instance == null) {
            instance = new PlaybackState();
        }
        return instance;
    }

    /**
     * Returns the shared list itself, not a copy, so changing it changes the playlist for
     * everyone.
     */
    public ArrayList<Station> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(ArrayList<Station> l) {
        playlist = l;
    }

    public Station getCurrentStation() {
        return currentStation;
    }

    /**
     * Returns false for the station already current, so picking it again does not restart it.
     */
    public boolean selectStation(Station s) {
        // Equality is by id (RadioItem.equals), so the same station taken from a newer catalog
        // also counts as already current.
        if (s == null || s.equals(currentStation)) {
            return false;
        }
        currentStation = s;
        return true;
    }

    /**
     * True from an accepted play until stop, error or reset; a lost connection keeps it, so the
     * screens can resume the station.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    public void setPlayerReady(boolean b) {
        playerReady = b;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean b) {
        playing = b;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean b) {
        loading = b;
    }

    public TrackMetadata.Details getMetadata() {
        return metadata;
    }

    public void setMetadata(TrackMetadata.Details d) {
        metadata = d;
    }

    public CoverArtInfo.Entry getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(CoverArtInfo.Entry e) {
        coverArt = e;
    }

    /**
     * After reset, currentStation is null, so selectStation accepts any non-null station again.
     */
    public void reset() {
        playlist = null;
        currentStation = null;
        active = false;
        playerReady = false;
        playing = false;
        loading = false;
        metadata = null;
        coverArt = null;
    }
}
