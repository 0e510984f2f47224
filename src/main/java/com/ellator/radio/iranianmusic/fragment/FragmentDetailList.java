package com.ellator.radio.iranianmusic.fragment;

import android.os.Bundle;

/**
 * Stations of a genre (type 7) or search results (type 8), opened over the tabs.
 */
public class FragmentDetailList extends FragmentRadioList {
    /**
     * Detail screens are shown as soon as they are added, also when restored after recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoadOnStart(true);
    }

    /**
     * Reuses this screen for a new query.
     */
    public void startSearch(String query) {
        // The query is written into the arguments, so it is also the one restored after
        // recreation. This throws if the screen was added without arguments.
        requireArguments().putString("search_data", query);
        reload();
    }
}
