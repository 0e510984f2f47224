package com.ellator.radio.iranianmusic.fragment;

import unnamed.RadioItem;
import unnamed.SettingsPrefs;
import unnamed.ThemeItem;

/**
 * The themes tab (type 4): a theme becomes the player's colours.
 */
public class FragmentTheme extends FragmentRadioList {
    @Override
    protected void onItemClick(RadioItem item) {
        ThemeItem theme = (ThemeItem) item;
        // The chosen colours are stored first, and only then is the activity asked to apply the
        // theme.
        SettingsPrefs.setThemeColors(requireContext(), theme.getStartColor(), theme.getEndColor());
        activity().updateTheme();
    }
}
