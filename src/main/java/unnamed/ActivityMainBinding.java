/*
 * Looks up the views of activity_main once, by id, and keeps them as fields. The included content
 * layout gets a ContentMainBinding of its own.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.ellator.radio.iranianmusic.R;

/**
 * Views of layout/activity_main.xml, the single-station screen.
 */
public class ActivityMainBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final Toolbar toolbar;
    public final ImageView backgroundImage;
    public final View transparentOverlay;
    public final ContentMainBinding content;

    private ActivityMainBinding(RelativeLayout root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        backgroundImage = root.findViewById(R.id.background_image);
        transparentOverlay = root.findViewById(R.id.transparent_overlay);
        // The included layout is bound by the id of its include, so the content fields are all
        // found under that view.
        content = ContentMainBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's XML layout params are not applied. The cast
        // fails if the layout's root is not a RelativeLayout.
        return new ActivityMainBinding((RelativeLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
