package com.ellator.radio.iranianmusic.fragment;

import unnamed.Station;

/**
 * The top chart tab (type 2).
 */
public class FragmentTopChart extends FragmentRadioList {
    /**
     * A favourite toggled elsewhere; the row of that station, if shown, follows it.
     */
    public void notifyItemChanged(long id, boolean favorite) {
        // Rows are matched by id, not by object, and the loop keeps going after a match, so every
        // row with that id is updated.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                ((Station) items.get(i)).setFavorite(favorite);
                adapter.notifyItemChanged(i);
            }
        }
    }
}
