package com.ellator.radio.iranianmusic.fragment;

/**
 * The favourites tab (type 5).
 */
public class FragmentFavorite extends FragmentRadioList {
    /**
     * Favourites change on other screens, so the list is read again.
     */
    public void refreshList() {
        // reload clears the loaded flag first, so the list is read again even when it was already
        // loaded.
        reload();
    }
}
