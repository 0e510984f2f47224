/*
 * Stand-in for the app-open ad, which is not rebuilt here: it loads and shows nothing.
 */
package com.ellator.radio.iranianmusic.ypylibs.ads;

import android.app.Activity;

public class AppOpenManager {

    /**
     * The activity is not kept, and nothing starts here.
     */
    public AppOpenManager(Activity activity) {
    }
}
