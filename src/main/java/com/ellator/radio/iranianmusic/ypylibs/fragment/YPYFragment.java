package com.ellator.radio.iranianmusic.ypylibs.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. Data is loaded lazily: a page loads when it is selected, or on view
 * creation when it was asked to load before its view existed.
 */
public abstract class YPYFragment extends Fragment {
    /**
     * Set when a load is asked for before the view exists; onViewCreated acts on it.
     */
    private boolean loadOnStart;
    /**
     * True while the current view holds loaded data; it is cleared together with the view.
     */
    private boolean loaded;

    public void setLoadOnStart(boolean loadOnStart) {
        this.loadOnStart = loadOnStart;
    }

    /**
     * Loads once per view. Before the view exists it only remembers to load when it is created.
     */
    public void loadData() {
        if (getView() == null) {
            loadOnStart = true;
        } else if (!loaded) {
            loaded = true;
            // The flag is set before onLoadData runs, so a loadData call made from inside it does
            // nothing.
            onLoadData();
        }
    }

    protected void reload() {
        loaded = false;
        loadData();
    }

    /**
     * Fills the view with data; the view exists when this runs.
     */
    protected abstract void onLoadData();

    public String getScreenName() {
        // Returns null when there are no arguments or no "name_screen" entry.
        return getArguments() != null ? getArguments().getString("name_screen") : null;
    }

    /**
     * Dialogs of a fragment are its child DialogFragments.
     */
    public boolean isShowingDialog() {
        if (!isAdded()) {
            return false;
        }
        for (Fragment f : getChildFragmentManager().getFragments()) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loadOnStart) {
            loadData();
        }
    }

    /**
     * A new view needs the data again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page that had loaded will load again in its next view, and a page still waiting keeps
        // waiting.
        loadOnStart |= loaded;
        loaded = false;
    }
}
