/*
 * Inflates the multi-station screen's layout and looks up its views once by id, keeping them in
 * final fields for the activity. The nested player bar gets its own binding, built from the view
 * found under the player_bar id, so its controls are reached through playerBar's fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.ellator.radio.iranianmusic.R;
import com.ellator.radio.iranianmusic.ypylibs.view.YPYViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of layout/main.xml, the multi-station screen.
 */
public class MainBinding implements ViewBinding {
    private final CoordinatorLayout rootView;
    public final AppBarLayout appBarLayout;
    public final Toolbar toolbar;
    public final TabLayout tabLayout;
    public final YPYViewPager viewPager;
    public final FrameLayout layoutContainer;
    public final PlayerBarBinding playerBar;

    private MainBinding(CoordinatorLayout root) {
        rootView = root;
        appBarLayout = root.findViewById(R.id.app_bar_layout);
        toolbar = root.findViewById(R.id.toolbar);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
        layoutContainer = root.findViewById(R.id.container);
        // PlayerBarBinding.bind casts the found view to RelativeLayout, so the player_bar part of
        // this layout must have that root type.
        playerBar = PlayerBarBinding.bind(root.findViewById(R.id.player_bar));
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller has to set the root as its content view itself.
        // The cast requires the layout's root to be a CoordinatorLayout, and any other root throws
        // ClassCastException here.
        return new MainBinding((CoordinatorLayout) inflater.inflate(R.layout.main, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
