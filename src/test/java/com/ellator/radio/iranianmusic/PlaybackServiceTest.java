/*
 * Robolectric tests that drive RadioPlaybackService by handing it action intents through
 * onStartCommand, then check the shared PlaybackState singleton and the broadcasts the service
 * sent. setUp clears that singleton and builds a fresh service before each test, so no state leaks
 * between tests. Two tests open a loopback ServerSocket that stands in for the stream host, to
 * check how the service reads and drops ICY metadata.
 */
package com.ellator.radio.iranianmusic;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.net.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackServiceTest {
    /**
     * PlaybackState is one object shared by every test and by the service, which is why setUp
     * resets it first.
     */
    private final PlaybackState st = PlaybackState.getInstance();
    private RadioPlaybackService service;

    @Before
    public void setUp() {
        st.reset();
        service = Robolectric.buildService(RadioPlaybackService.class).create().get();
    }

    /** The catalog makes stations only from JSON, so the test does too. */
    private Station station(long id, String url) throws Exception {
        // ShadowMediaPlayer only prepares a data source that has registered media info; the info
        // here is 3600000 ms (one hour) long with a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        var c = Station.class.getDeclaredConstructor(JSONObject.class);
        c.setAccessible(true);
        return c.newInstance(new JSONObject().put("id", id).put("name", "S").put("stream_url", url));
    }

    private void send(String action) {
        // The intent action is the package prefix plus ".action.ACTION_" plus the short name, for
        // example ACTION_PLAY; the flags are 0 and the startId is 1.
        service.onStartCommand(new Intent("com.ellator.radio.iranianmusic.action.ACTION_" + action), 0, 1);
        // Idling the main looper runs the player callbacks the command posted, so the assertions
        // see the settled state.
        shadowOf(getMainLooper()).idle();
    }

    /** KEY_ACTION without ".action.ACTION_", and "=value" when it is a String. */
    private List<String> sent() {
        return shadowOf(service.getApplication()).getBroadcastIntents().stream().map(i ->
                i.getStringExtra("KEY_ACTION").substring(15)
                        + (i.getExtras().get("value") instanceof String v ? "=" + v : "")).toList();
    }

    /**
     * Checks the latest broadcast, the playing flag and the identity of the current station.
     * isActive must match whether a station is current.
     */
    private void step(String action, String broadcast, boolean playing, Station current) {
        send(action);
        assertEquals(broadcast, sent().get(sent().size() - 1));
        assertEquals(playing, st.isPlaying());
        assertSame(current, st.getCurrentStation());
        assertEquals(current != null, st.isActive());
    }

    @Test
    public void playsPausesSkipsAndResumes() throws Exception {
        Station a = station(1, "http://a/"), c = station(3, "http://c/");
        // The playlist order is a, b, c, so PREVIOUS from a is expected to wrap to c and NEXT from
        // c to wrap back to a.
        st.setPlaylist(new ArrayList<>(List.of(a, station(2, "http://b/"), c)));
        st.selectStation(a);
        step("PLAY", "PLAY", true, a);
        assertEquals(List.of("RESET_INFO", "LOADING", "DIMINISH_LOADING", "PLAY"), sent());
        assertTrue(st.isPlayerReady() && !st.isLoading());
        step("TOGGLE_PLAYBACK", "PAUSE", false, a);
        step("TOGGLE_PLAYBACK", "PLAY", true, a);
        step("PREVIOUS", "PLAY", true, c);
        step("NEXT", "PLAY", true, a);
        // A lost connection pauses but keeps the station, so the following toggle resumes the same
        // one; only STOP clears it.
        step("CONNECTION_LOST", "CONNECTION_LOST", false, a);
        step("TOGGLE_PLAYBACK", "PLAY", true, a);
        step("STOP", "STOP", false, null);
    }

    @Test
    public void pausingClosesTheMetadataConnection() throws Exception {
        // Port 0 picks any free port, and the backlog of 1 holds the service's single metadata
        // connection until accept.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        st.selectStation(station(5, "http://127.0.0.1:" + server.getLocalPort() + "/"));
        send("PLAY");
        // The connection is already queued by the time send returns, so accept does not wait on
        // the service.
        try (Socket s = server.accept()) {
            // readAllBytes below ends normally only when the service closes the socket after the
            // pause. If it never does, the 5-second timeout throws and the test fails instead of
            // hanging.
            s.setSoTimeout(5000);
            s.getOutputStream().write("HTTP/1.0 200 OK\r\nicy-metaint: 5\r\n\r\n".getBytes());
            send("TOGGLE_PLAYBACK");
            s.getInputStream().readAllBytes();
        }
    }

    @Test
    public void readsIcyMetadata() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The server thread reads the request head up to the blank line, so the reply can depend
        // on whether the client asked for metadata.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                String head = new Scanner(s.getInputStream()).useDelimiter("\r\n\r\n").next();
                // The byte \5 before m is the ICY length byte, meaning 5 × 16 = 80 bytes, so m (68
                // characters) is padded with NULs to exactly 80.
                String m = "StreamTitle='Artist - Title';StreamUrl='http://127.0.0.1/cover.png';";
                // Metadata only when asked for, after 5 audio bytes, as ICY servers do.
                s.getOutputStream().write(("HTTP/1.0 200 OK\r\n" + (head.contains("Icy-MetaData: 1")
                        ? "icy-metaint: 5\r\n" : "") + "\r\nabcde\5" + m + "\0".repeat(80 - m.length())).getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        Station s = station(4, "http://127.0.0.1:" + server.getLocalPort() + "/");
        st.selectStation(s);
        send("PLAY");
        // Polls for at most 100 × 50 ms = 5 s, idling the looper each round so updates posted from
        // the reader thread reach PlaybackState. It stops as soon as cover art appears.
        for (int i = 0; i < 100 && st.getCoverArt() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        server.close();
        // The test expects StreamTitle "Artist - Title" to be split at " - " into artist and
        // title, while the station keeps the raw text.
        assertEquals("Artist|Title", st.getMetadata().artist + "|" + st.getMetadata().title);
        assertEquals("Artist - Title", s.getSongInfo());
        assertEquals("http://127.0.0.1/cover.png", st.getCoverArt().url);
        // containsAll ignores order and any other broadcasts sent along the way.
        assertTrue(sent().containsAll(List.of("UPDATE_INFO", "UPDATE_COVER_ART=http://127.0.0.1/cover.png")));
    }
}
