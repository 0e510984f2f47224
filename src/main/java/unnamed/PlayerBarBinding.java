/*
 * Holds the player bar's views, each looked up once by id from the bar's root, so callers reach
 * the mini bar's buttons, labels, cover image and progress bar as fields. It has no inflate of its
 * own: MainBinding hands bind the view it found under the player_bar id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ellator.radio.iranianmusic.R;

/**
 * Views of layout/player_bar.xml: the bottom sheet with the mini bar and the full player.
 */
public class PlayerBarBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final RelativeLayout layoutSmallPlayer;
    public final RelativeLayout layoutDragDrop;
    public final ImageView btnPrev;
    public final ImageView btnNext;
    public final ImageView btnPlay;
    public final TextView tvName;
    public final TextView tvInfo;
    public final ImageView imgSong;
    public final ProgressBar progressBar;

    /**
     * Each field holds whatever findViewById returns for its id under this root, so an id missing
     * from the layout leaves that field null.
     */
    private PlayerBarBinding(RelativeLayout root) {
        rootView = root;
        layoutSmallPlayer = root.findViewById(R.id.layout_small_player);
        layoutDragDrop = root.findViewById(R.id.layout_drag_drop);
        btnPrev = root.findViewById(R.id.btn_small_prev);
        btnNext = root.findViewById(R.id.btn_small_next);
        btnPlay = root.findViewById(R.id.btn_small_play);
        tvName = root.findViewById(R.id.tv_name);
        tvInfo = root.findViewById(R.id.tv_info);
        imgSong = root.findViewById(R.id.img_song);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    public static PlayerBarBinding bind(View root) {
        // The cast requires the given root to be a RelativeLayout; a view of any other type throws
        // ClassCastException.
        return new PlayerBarBinding((RelativeLayout) root);
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
