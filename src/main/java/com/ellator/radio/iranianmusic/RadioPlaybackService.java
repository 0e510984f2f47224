/*
 * Plays the current station's stream with a MediaPlayer and reports each change as an app-local
 * broadcast carrying a KEY_ACTION name and a value extra. onStartCommand maps the action suffix to
 * play, toggle, stop, skip or release. play tears down any previous player, resets the shared
 * PlaybackState and prepares a new player asynchronously, and the prepared callback starts
 * playback together with an IcyReader thread. Every MediaPlayer callback first checks that it
 * belongs to the current player. Song titles read by the reader are posted to the main thread and
 * become metadata and cover-art updates.
 */
package com.ellator.radio.iranianmusic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import unnamed.CoverArtInfo;
import unnamed.PlaybackState;
import unnamed.Station;
import unnamed.TrackMetadata;

/**
 * Streams PlaybackState's current station, driven by getPackageName() + ".action.ACTION_..."
 * intents and followed through player broadcasts. Only the ICY reader leaves the main thread.
 */
public class RadioPlaybackService extends Service {
    /**
     * Carries song info from the reader thread back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * Volatile because the reader thread compares itself with this field to know whether it is
     * still current. Replacing or clearing the field ends that thread's loop.
     */
    private volatile IcyReader icyReader;

    /**
     * The value is -1 for the plain state messages sent through send, a percentage for buffering,
     * and the milliseconds left for the sleep timer.
     */
    public static void sendPlayerBroadcast(Context c, String action, long value) {
        c.sendBroadcast(playerIntent(c, action).putExtra("value", value));
    }

    /**
     * Cover art is the one message whose value is a String (the image URL).
     */
    public static void sendPlayerBroadcast(Context c, String action, String value) {
        c.sendBroadcast(playerIntent(c, action).putExtra("value", value));
    }

    private static Intent playerIntent(Context c, String action) {
        // Setting the package keeps the broadcast inside this app. Receivers tell messages apart
        // by KEY_ACTION, not by the intent action.
        return new Intent(c.getPackageName() + ".action.ACTION_BROADCAST_PLAYER")
                .setPackage(c.getPackageName()).putExtra("KEY_ACTION", action);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions arrive as the package name plus this prefix, as sendServiceAction builds them.
        // Anything else, or a null intent, is ignored.
        String prefix = getPackageName() + ".action.ACTION_";
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null && action.startsWith(prefix)) {
            // Unknown suffixes change nothing. CONNECTION_LOST releases the player but keeps the
            // station, so TOGGLE_PLAYBACK can start it again.
            switch (action.substring(prefix.length())) {
                case "PLAY" -> play();
                case "TOGGLE_PLAYBACK" -> togglePlayback();
                case "STOP" -> stop("STOP");
                case "NEXT" -> skip(1);
                case "PREVIOUS" -> skip(-1);
                case "CONNECTION_LOST" -> releasePlayer("CONNECTION_LOST");
            }
        }
        // If the process is killed, the service is not recreated on its own, so playback does not
        // resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void play() {
        PlaybackState state = PlaybackState.getInstance();
        Station station = state.getCurrentStation();
        // Releasing before the checks means a failed start never leaves the previous stream
        // playing.
        releasePlayer();
        if (station == null || TextUtils.isEmpty(station.getStreamUrl())) {
            stop("ERROR");
            return;
        }
        // State is reset before any broadcast, so screens that receive RESET_INFO and LOADING read
        // a loading session with no song and no cover.
        state.setActive(true);
        state.setLoading(true);
        state.setMetadata(null);
        state.setCoverArt(null);
        station.setSongInfo(null);
        send("RESET_INFO");
        send("LOADING");
        MediaPlayer mp = new MediaPlayer();
        // Stored before the listeners are attached. Each listener compares its player with this
        // field, so late events from a player replaced by a later play or stop are ignored.
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Runs once prepareAsync has finished; only then may start be called.
            mp.setOnPreparedListener(p -> {
                if (p == player) {
                    state.setLoading(false);
                    state.setPlayerReady(true);
                    send("DIMINISH_LOADING");
                    setPlaying(true);
                }
            });
            // Once the stream plays, the screens would read progress as loading again.
            mp.setOnBufferingUpdateListener((p, percent) -> {
                if (p == player && state.isLoading()) {
                    sendPlayerBroadcast(this, ".action.ACTION_BUFFERING", percent);
                }
            });
            // A stream that ends drops the player but keeps the session, so a toggle plays the
            // station again.
            mp.setOnCompletionListener(p -> {
                if (p == player) {
                    releasePlayer("COMPLETE");
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener((p, what, extra) -> {
                if (p == player) {
                    stop("ERROR");
                }
                return true;
            });
            mp.setDataSource(station.getStreamUrl());
            // Preparing asynchronously keeps the network work off the main thread; the prepared
            // listener continues the start.
            mp.prepareAsync();
        } catch (Exception ex) {
            // A data source that is rejected ends the session with ERROR, the same as a missing
            // URL.
            stop("ERROR");
        }
    }

    /**
     * Without a player (after a lost connection or the end of the stream) this plays the station
     * again.
     */
    private void togglePlayback() {
        PlaybackState state = PlaybackState.getInstance();
        if (player == null) {
            play();
        } else if (state.isPlayerReady()) {
            setPlaying(!state.isPlaying());
        }
    }

    /**
     * Needs a prepared player. The reader thread runs only while the stream plays, so a pause also
     * closes the song-info connection.
     */
    private void setPlaying(boolean playing) {
        if (playing) {
            player.start();
            // Assigning the field before start makes the new thread the current one, which its
            // loop and its posts check against.
            icyReader = new IcyReader(PlaybackState.getInstance().getCurrentStation());
            icyReader.start();
        } else {
            player.pause();
            icyReader.cancel();
            icyReader = null;
        }
        PlaybackState.getInstance().setPlaying(playing);
        send(playing ? "PLAY" : "PAUSE");
    }

    private void skip(int step) {
        PlaybackState state = PlaybackState.getInstance();
        ArrayList<Station> list = state.getPlaylist();
        if (list != null && !list.isEmpty()) {
            int n = list.size();
            int i = list.indexOf(state.getCurrentStation());
            // The index wraps in both directions. With 5 stations, index 4 and a step of 1 give
            // (4+1+5)%5 = 0; index 0 and a step of -1 give (0-1+5)%5 = 4. A current station that
            // is not in the list jumps to the first, and play runs only when selectStation returns
            // true.
            if (state.selectStation(list.get((i < 0) ? 0 : (i + step + n) % n))) {
                play();
            }
        }
    }

    /**
     * Ends the session: a later play has to select a station again.
     */
    private void stop(String action) {
        // reset runs before the broadcast, so screens hearing STOP or ERROR already see the state
        // after the reset.
        PlaybackState.getInstance().reset();
        releasePlayer(action);
        // Stopping the service leads to onDestroy, whose releasePlayer then finds nothing left to
        // free.
        stopSelf();
    }

    private void releasePlayer(String action) {
        releasePlayer();
        send(action);
    }

    /**
     * Keeps the station and the session, so a lost connection can be resumed.
     */
    private void releasePlayer() {
        // Clearing the reader first makes its pending posts see a different icyReader and drop
        // their updates.
        if (icyReader != null) {
            icyReader.cancel();
            icyReader = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        PlaybackState state = PlaybackState.getInstance();
        state.setLoading(false);
        state.setPlayerReady(false);
        state.setPlaying(false);
    }

    private void send(String action) {
        // Plain state messages carry -1 as their value.
        sendPlayerBroadcast(this, ".action.ACTION_" + action, -1L);
    }

    /**
     * An empty title means the stream has none now, so the screens fall back to the station.
     */
    private void showSongInfo(Station station, String meta) {
        PlaybackState state = PlaybackState.getInstance();
        // ICY blocks hold text of the form StreamTitle='...';StreamUrl='...'; and a missing field
        // comes back null.
        String streamTitle = field(meta, "StreamTitle='");
        String streamUrl = field(meta, "StreamUrl='");
        TrackMetadata.Details details = null;
        CoverArtInfo.Entry cover = null;
        if (!TextUtils.isEmpty(streamTitle)) {
            details = new TrackMetadata.Details();
            // Splits on the first " - " only: "A - B - C" gives artist "A" and title "B - C". A
            // title without the separator has no artist.
            String[] parts = streamTitle.split(" - ", 2);
            details.artist = (parts.length > 1) ? parts[0].trim() : null;
            details.title = parts[parts.length - 1].trim();
            // StreamUrl counts as cover art only when the whole string ends in an image extension,
            // in any letter case.
            if (streamUrl != null && streamUrl.matches("(?i).*\\.(jpg|jpeg|png|gif|webp)")) {
                details.coverUrl = streamUrl;
                cover = new CoverArtInfo.Entry();
                cover.url = streamUrl;
            }
        }
        state.setMetadata(details);
        station.setSongInfo(streamTitle);
        send("UPDATE_INFO");
        // The cover broadcast goes out when there is a new cover or an old one to clear. A null
        // value lets the player panel fall back to the station image.
        if (cover != null || state.getCoverArt() != null) {
            state.setCoverArt(cover);
            sendPlayerBroadcast(this, ".action.ACTION_UPDATE_COVER_ART", (cover != null) ? cover.url : null);
        }
    }

    /**
     * Values end at "';" rather than the next quote, because titles contain apostrophes.
     */
    private static String field(String meta, String key) {
        // Returns null when the key or its closing "';" is missing. For example,
        // "StreamTitle='Rock 'n' Roll';" yields Rock 'n' Roll.
        int start = meta.indexOf(key);
        int end = (start < 0) ? -1 : meta.indexOf("';", start + key.length());
        return (end < 0) ? null : meta.substring(start + key.length(), end).trim();
    }

    /**
     * Reads the song info that ICY servers put between blocks of audio, on a second connection
     * beside the player's. Any failure just ends it: the station plays on without song info.
     */
    private class IcyReader extends Thread {
        private final Station station;
        /**
         * Volatile because cancel reads it on the main thread while run sets it on this thread.
         */
        private volatile HttpURLConnection connection;

        IcyReader(Station station) {
            super("icy-metadata");
            this.station = station;
            // A daemon thread does not keep the JVM alive while it is blocked on the network.
            setDaemon(true);
        }

        /**
         * Disconnecting makes a blocked read throw, which ends run through its catch.
         */
        void cancel() {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(station.getStreamUrl()).openConnection();
                connection = c;
                // Without this request header, an ICY server sends no metadata blocks.
                c.setRequestProperty("Icy-MetaData", "1");
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // The number of audio bytes between metadata blocks. If it is 0 or absent, the
                // server sends no blocks and the thread ends.
                int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] audio = new byte[metaInt];
                String last = null;
                // Exits once this reader is replaced or cleared; a read that is blocked is ended
                // by cancel instead.
                while (icyReader == this) {
                    // The audio bytes are read and discarded, because the player streams over its
                    // own connection.
                    in.readFully(audio);
                    // The length byte counts 16-byte units, so 2 means a 32-byte block and 0 means
                    // an empty one.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    // Blocks are NUL-padded, and an empty one means no change.
                    String meta = new String(block, "UTF-8").trim();
                    if (!meta.isEmpty() && !meta.equals(last)) {
                        last = meta;
                        // Checked again on the main thread, because the reader may be replaced
                        // before the post runs.
                        mainHandler.post(() -> {
                            if (icyReader == this) {
                                showSongInfo(station, meta);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Closes the connection on every exit, including the early return and errors.
                cancel();
            }
        }
    }
}
