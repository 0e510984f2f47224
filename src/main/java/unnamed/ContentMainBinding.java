/*
 * Keeps the views of the content layout as fields for the single-station screen, found once by id
 * under the given root. The player code reads and writes them directly and holds no view lookups
 * of its own.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.ellator.radio.iranianmusic.R;
import com.equalizer.widget.EqualizerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * Views of layout/content_main.xml: cover, controls, volume and social links.
 */
public class ContentMainBinding implements ViewBinding {
    private final View rootView;
    public final View background;
    public final ImageView coverImage;
    public final FloatingActionButton playButton;
    /**
     * Each social link has both a button view and a separate icon view, looked up by different
     * ids, so the two can be changed apart.
     */
    public final View facebookButton;
    public final View instagramButton;
    public final View twitterButton;
    public final View websiteButton;
    public final View shareButton;
    public final View facebookIcon;
    public final View instagramIcon;
    public final View twitterIcon;
    public final View websiteIcon;
    public final TextView sleepTimerText;
    public final View playingIndicator;
    public final TextView bufferingText;
    public final ContentLoadingProgressBar loadingIndicator;
    public final EqualizerView equalizerView;
    public final IndicatorSeekBar volumeSeekBar;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView leftIcon;
    public final ImageView rightIcon;

    private ContentMainBinding(View root) {
        rootView = root;
        // The root itself doubles as the background view, so both fields point at the same object.
        background = root;
        // The field types are inferred from findViewById. A view of another type throws
        // ClassCastException here, and an id that is not in the layout leaves its field null
        // without any check.
        coverImage = root.findViewById(R.id.cover_image);
        playButton = root.findViewById(R.id.fb_play);
        facebookButton = root.findViewById(R.id.btn_facebook);
        instagramButton = root.findViewById(R.id.btn_instagram);
        twitterButton = root.findViewById(R.id.btn_twitter);
        websiteButton = root.findViewById(R.id.btn_website);
        shareButton = root.findViewById(R.id.btn_share);
        facebookIcon = root.findViewById(R.id.img_facebook);
        instagramIcon = root.findViewById(R.id.img_instagram);
        twitterIcon = root.findViewById(R.id.img_twitter);
        websiteIcon = root.findViewById(R.id.img_website);
        sleepTimerText = root.findViewById(R.id.sleep_timer_text);
        playingIndicator = root.findViewById(R.id.playing_indicator);
        bufferingText = root.findViewById(R.id.buffering_text);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        equalizerView = root.findViewById(R.id.equalizer_view);
        volumeSeekBar = root.findViewById(R.id.volume_seek_bar);
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        leftIcon = root.findViewById(R.id.left_icon);
        rightIcon = root.findViewById(R.id.right_icon);
    }

    /**
     * Wraps any view with no checks, so each field's null or type rules depend on the view that is
     * passed.
     */
    public static ContentMainBinding bind(View root) {
        return new ContentMainBinding(root);
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
