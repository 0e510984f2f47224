/*
 * Builds the player panel's views, wires its buttons to service actions and its seek bar to the
 * music stream volume, and offers the update methods the activity calls as player broadcasts
 * arrive. onViewCreated replays the current PlaybackState through those same methods, so a panel
 * created mid-session starts in step with the player. Favourite changes go through the activity's
 * DataManager and are reported to the other screens through notifyFragments.
 */
package com.ellator.radio.iranianmusic.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ellator.radio.iranianmusic.R;
import com.ellator.radio.iranianmusic.XMultiRadioMainActivity;

import unnamed.CoverArtInfo;
import unnamed.ImageUtils;
import unnamed.PlaybackState;
import unnamed.SettingsPrefs;
import unnamed.Station;

/**
 * The full player in the bottom sheet. The activity may call any method before the view exists;
 * those calls are skipped and the view starts from PlaybackState instead.
 */
public class FragmentDragDrop extends Fragment {
    private ImageView imgCover, btnPlay, btnFavorite;
    private TextView tvName, tvInfo, tvBuffering, tvSleep;
    private View progress;
    private SeekBar seekVolume;
    /**
     * Set in onCreateView together with seekVolume, so the volume methods reach it only after
     * their seekVolume check.
     */
    private AudioManager audioManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drag_drop, container, false);
        imgCover = view.findViewById(R.id.img_drag_cover);
        tvName = view.findViewById(R.id.tv_drag_name);
        tvInfo = view.findViewById(R.id.tv_drag_info);
        tvBuffering = view.findViewById(R.id.tv_drag_buffering);
        tvSleep = view.findViewById(R.id.tv_drag_sleep);
        btnPlay = view.findViewById(R.id.btn_drag_play);
        btnFavorite = view.findViewById(R.id.btn_drag_favorite);
        progress = view.findViewById(R.id.progress_drag_loading);
        seekVolume = view.findViewById(R.id.seek_drag_volume);
        // Play, next and previous only send service actions; the panel changes when the resulting
        // broadcasts come back.
        sendOnClick(btnPlay, ".action.ACTION_TOGGLE_PLAYBACK");
        sendOnClick(view.findViewById(R.id.btn_drag_next), ".action.ACTION_NEXT");
        sendOnClick(view.findViewById(R.id.btn_drag_prev), ".action.ACTION_PREVIOUS");
        btnFavorite.setOnClickListener(v -> toggleFavorite());
        audioManager = (AudioManager) inflater.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is the music stream's own volume steps, so its progress equals the
        // stream volume.
        seekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags set the volume. The setProgress calls from onExpanded and
                // stepVolume also reach this listener and are ignored here.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PlaybackState state = PlaybackState.getInstance();
        CoverArtInfo.Entry cover = state.getCoverArt();
        // onExpanded reads the volume and the station texts. The cover falls back to the station
        // image when PlaybackState holds none.
        onExpanded();
        updatePlayState(state.isPlaying());
        showLoading(state.isLoading());
        showCoverArt(cover != null ? cover.url : null);
        applyTheme();
    }

    private XMultiRadioMainActivity activity() {
        return (XMultiRadioMainActivity) requireActivity();
    }

    private void sendOnClick(View button, String action) {
        button.setOnClickListener(v -> activity().sendServiceAction(action));
    }

    /**
     * The volume may have changed with the sheet closed, so the bar is read again.
     */
    public void onExpanded() {
        if (seekVolume != null) {
            seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            updateInfo(false);
        }
    }

    /**
     * The activity shows a newly picked station (playing) before PlaybackState selects it, so
     * the texts are read again after that; the last station's buffering text goes.
     */
    public void updateInfo(boolean playing) {
        if (tvName == null) {
            return;
        }
        if (playing) {
            // The previous station's buffering text is hidden at once.
            FragmentRadioList.setVisible(tvBuffering, false);
            // The posted call passes false, so it refreshes the texts without posting again.
            tvName.post(() -> updateInfo(false));
        }
        Station station = PlaybackState.getInstance().getCurrentStation();
        if (station != null) {
            tvName.setText(FragmentRadioList.fromHtml(station.getName()));
            // Song info takes precedence; when it is empty or null, as showSongInfo sets it when
            // there is no title, the station's tags show instead.
            tvInfo.setText(!TextUtils.isEmpty(station.getSongInfo()) ? station.getSongInfo() : station.getTags());
            tvInfo.setSelected(true);
            FragmentRadioList.showFavorite(btnFavorite, station.isFavorite());
        }
    }

    public void showCoverArt(String url) {
        if (imgCover == null) {
            return;
        }
        Station station = PlaybackState.getInstance().getCurrentStation();
        // An empty url, as the service sends when a cover is cleared, falls back to the station's
        // own image and then to the default drawable.
        if (TextUtils.isEmpty(url) && station != null) {
            url = station.getImage(activity().imageKey);
        }
        if (TextUtils.isEmpty(url)) {
            imgCover.setImageResource(R.drawable.ic_big_rect_img_default);
        } else {
            ImageUtils.loadImage(requireContext(), imgCover, url, R.drawable.ic_big_rect_img_default);
        }
    }

    public void showLoading(boolean loading) {
        FragmentRadioList.setVisible(progress, loading);
    }

    public void onLoadingFinished() {
        FragmentRadioList.setVisible(tvBuffering, false);
    }

    public void onPlaybackStopped() {
        updatePlayState(false);
        showLoading(false);
        onLoadingFinished();
    }

    public void updateBuffering(long percent) {
        if (tvBuffering != null) {
            tvBuffering.setText(getString(R.string.format_buffering, percent + "%"));
            // A negative value hides the text; 0 and above show it, so 45 is shown as 45%.
            FragmentRadioList.setVisible(tvBuffering, percent >= 0);
        }
    }

    public void updatePlayState(boolean playing) {
        if (btnPlay != null) {
            btnPlay.setImageResource(playing ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
        }
    }

    public void updateSleepTimer(long ms) {
        // 0, as cancelSleepTimer sends, hides the countdown.
        FragmentRadioList.setVisible(tvSleep, ms > 0);
        if (tvSleep != null && ms > 0) {
            tvSleep.setText(getString(R.string.format_sleep_left, activity().formatTime(ms)));
        }
    }

    public void volumeUp() {
        stepVolume(1);
    }

    public void volumeDown() {
        stepVolume(-1);
    }

    /**
     * The bar keeps its progress within 0..max, so it bounds the new volume.
     */
    private void stepVolume(int step) {
        if (seekVolume != null) {
            // For example, volume 15 with a maximum of 15 and a step of 1 asks for 16. The bar
            // clamps this to 15, and that clamped value is what gets applied.
            seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekVolume.getProgress(), 0);
        }
    }

    /**
     * A favourite toggled on a list; the button follows when it is the station shown here.
     */
    public void notifyItemChanged(long id, boolean favorite) {
        Station station = PlaybackState.getInstance().getCurrentStation();
        if (station != null && station.getId() == id) {
            // Updates the shared station object too, so later updateInfo calls show the same flag.
            station.setFavorite(favorite);
            if (btnFavorite != null) {
                FragmentRadioList.showFavorite(btnFavorite, favorite);
            }
        }
    }

    private void toggleFavorite() {
        Station station = PlaybackState.getInstance().getCurrentStation();
        if (station != null) {
            // DataManager returns the new flag, which is passed on with type 5 and the station id.
            boolean favorite = activity().dataManager.toggleFavorite(station);
            FragmentRadioList.showFavorite(btnFavorite, favorite);
            activity().notifyFragments(5, station.getId(), favorite);
        }
    }

    public void applyTheme() {
        if (getView() == null) {
            return;
        }
        int start = activity().getThemeColor(SettingsPrefs.getNormalColor(requireContext()));
        int end = activity().getThemeColor(SettingsPrefs.getPressedColor(requireContext()));
        // When both colours are 0, no theme is stored and the layout's own background stays.
        if (start != 0 || end != 0) {
            // The gradient has square corners and runs from the normal colour to the pressed
            // colour.
            getView().setBackground(activity().createGradient(start, 0, end));
        }
    }
}
