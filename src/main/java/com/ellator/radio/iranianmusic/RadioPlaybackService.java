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
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.CoverArtInfo;
import unnamed.PlaybackState;
import unnamed.Station;
import unnamed.TrackMetadata;

/**
 * Streams PlaybackState's current station. The screens drive it with started intents named
 * getPackageName() + ".action.ACTION_..." and follow it through player broadcasts; everything
 * here runs on the main thread except the ICY reader.
 */
public class RadioPlaybackService extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private IcyReader icyReader;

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
        return new Intent(c.getPackageName() + ".action.ACTION_BROADCAST_PLAYER")
                .setPackage(c.getPackageName())
                .putExtra("KEY_ACTION", action);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null && action.startsWith(getPackageName())) {
            switch (action.substring(getPackageName().length())) {
                case ".action.ACTION_PLAY":
                    play();
                    break;
                case ".action.ACTION_TOGGLE_PLAYBACK":
                    togglePlayback();
                    break;
                case ".action.ACTION_STOP":
                    stop(".action.ACTION_STOP");
                    break;
                case ".action.ACTION_NEXT":
                    skip(1);
                    break;
                case ".action.ACTION_PREVIOUS":
                    skip(-1);
                    break;
                case ".action.ACTION_CONNECTION_LOST":
                    releasePlayer();
                    send(".action.ACTION_CONNECTION_LOST");
                    break;
                default:
                    break;
            }
        }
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
        releasePlayer();
        if (station == null || TextUtils.isEmpty(station.getStreamUrl())) {
            stop(".action.ACTION_ERROR");
            return;
        }
        state.setActive(true);
        state.setLoading(true);
        state.setMetadata(null);
        state.setCoverArt(null);
        station.setSongInfo(null);
        send(".action.ACTION_RESET_INFO");
        send(".action.ACTION_LOADING");
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setOnPreparedListener(this::onPrepared);
            // Progress matters only until the stream starts; afterwards the screens would read it
            // as loading again.
            mp.setOnBufferingUpdateListener((p, percent) -> {
                if (p == player && state.isLoading()) {
                    send(".action.ACTION_BUFFERING", percent);
                }
            });
            mp.setOnCompletionListener(p -> {
                if (p == player) {
                    releasePlayer();
                    send(".action.ACTION_COMPLETE");
                }
            });
            mp.setOnErrorListener((p, what, extra) -> {
                if (p == player) {
                    stop(".action.ACTION_ERROR");
                }
                return true;
            });
            mp.setDataSource(station.getStreamUrl());
            mp.prepareAsync();
        } catch (Exception ex) {
            stop(".action.ACTION_ERROR");
            return;
        }
        icyReader = new IcyReader(station);
        icyReader.start();
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        PlaybackState state = PlaybackState.getInstance();
        state.setLoading(false);
        state.setPlayerReady(true);
        mp.start();
        state.setPlaying(true);
        send(".action.ACTION_DIMINISH_LOADING");
        send(".action.ACTION_PLAY");
    }

    /**
     * Pauses or resumes a prepared player. With no player (after a lost connection or the end of
     * the stream) it starts the current station again; while preparing it waits.
     */
    private void togglePlayback() {
        PlaybackState state = PlaybackState.getInstance();
        if (player == null) {
            play();
        } else if (state.isPlayerReady()) {
            if (state.isPlaying()) {
                player.pause();
                state.setPlaying(false);
                send(".action.ACTION_PAUSE");
            } else {
                player.start();
                state.setPlaying(true);
                send(".action.ACTION_PLAY");
            }
        }
    }

    /**
     * Moves through the playlist, wrapping at both ends. A current station outside the list
     * moves to the first one.
     */
    private void skip(int step) {
        PlaybackState state = PlaybackState.getInstance();
        ArrayList<Station> list = state.getPlaylist();
        if (list == null || list.isEmpty()) {
            return;
        }
        int n = list.size();
        int i = list.indexOf(state.getCurrentStation());
        if (state.selectStation(list.get((i < 0) ? 0 : (i + step + n) % n))) {
            play();
        }
    }

    /**
     * Ends the session: a later play has to select a station again.
     */
    private void stop(String action) {
        releasePlayer();
        PlaybackState.getInstance().reset();
        send(action);
        stopSelf();
    }

    /**
     * Keeps the station and the session, so a lost connection can be resumed.
     */
    private void releasePlayer() {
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
        send(action, -1L);
    }

    private void send(String action, long value) {
        sendPlayerBroadcast(this, action, value);
    }

    /**
     * An empty title means the stream has none now, so the screens fall back to the station.
     */
    private void showSongInfo(Station station, String streamTitle, String streamUrl) {
        PlaybackState state = PlaybackState.getInstance();
        TrackMetadata.Details details = null;
        if (!TextUtils.isEmpty(streamTitle)) {
            details = new TrackMetadata.Details();
            int dash = streamTitle.indexOf(" - ");
            details.artist = (dash < 0) ? null : streamTitle.substring(0, dash).trim();
            details.title = (dash < 0) ? streamTitle : streamTitle.substring(dash + 3).trim();
            if (streamUrl != null && streamUrl.toLowerCase(Locale.ROOT)
                    .matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
                details.coverUrl = streamUrl;
            }
        }
        state.setMetadata(details);
        station.setSongInfo(streamTitle);
        send(".action.ACTION_UPDATE_INFO");
        String cover = (details != null) ? details.coverUrl : null;
        if (cover != null || state.getCoverArt() != null) {
            CoverArtInfo.Entry entry = null;
            if (cover != null) {
                entry = new CoverArtInfo.Entry();
                entry.url = cover;
            }
            state.setCoverArt(entry);
            sendPlayerBroadcast(this, ".action.ACTION_UPDATE_COVER_ART", cover);
        }
    }

    /**
     * Reads the song info that ICY servers put between blocks of audio, on a second connection
     * beside the player's. Any failure just ends it: the station plays on without song info.
     */
    private class IcyReader extends Thread {
        private final Station station;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        IcyReader(Station station) {
            super("icy-metadata");
            this.station = station;
            setDaemon(true);
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(station.getStreamUrl()).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(connection.getInputStream());
                byte[] audio = new byte[metaInt];
                String last = null;
                while (!cancelled) {
                    in.readFully(audio);
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    // Blocks are NUL-padded to 16 bytes, and an empty one means no change.
                    String meta = new String(block, StandardCharsets.UTF_8).trim();
                    if (!meta.isEmpty() && !meta.equals(last)) {
                        last = meta;
                        String title = field(meta, "StreamTitle='");
                        String url = field(meta, "StreamUrl='");
                        mainHandler.post(() -> {
                            if (icyReader == this) {
                                showSongInfo(station, title, url);
                            }
                        });
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Values end at "';" rather than the next quote, because titles contain apostrophes.
         */
        private String field(String meta, String key) {
            int start = meta.indexOf(key);
            int end = (start < 0) ? -1 : meta.indexOf("';", start + key.length());
            return (end < 0) ? null : meta.substring(start + key.length(), end).trim();
        }
    }
}
