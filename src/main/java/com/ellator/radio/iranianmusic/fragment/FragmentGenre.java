package com.ellator.radio.iranianmusic.fragment;

import com.ellator.radio.iranianmusic.XMultiRadioMainActivity;

import unnamed.Genre;
import unnamed.RadioItem;

/**
 * The discover tab (type 3): a genre opens its stations.
 */
public class FragmentGenre extends FragmentRadioList {
    @Override
    protected void onItemClick(RadioItem item) {
        ((XMultiRadioMainActivity) requireActivity()).openGenre((Genre) item);
    }
}
