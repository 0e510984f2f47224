package com.ellator.radio.iranianmusic.fragment;

import unnamed.Genre;
import unnamed.RadioItem;

/**
 * The discover tab (type 3): a genre opens its stations.
 */
public class FragmentGenre extends FragmentRadioList {
    @Override
    protected void onItemClick(RadioItem item) {
        // This cast holds only while the fragment is given type 3, which lists genres only.
        activity().openGenre((Genre) item);
    }
}
