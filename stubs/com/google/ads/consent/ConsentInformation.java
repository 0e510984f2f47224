/*
 * Stand-in for the ad consent library, which is not served here. No consent server is reached,
 * so the user's location stays unknown and the consent form applies, as the library treats an
 * unknown location.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Whether the request location is in the EEA or unknown, so the ad settings must be offered.
     */
    public boolean i() {
        return true;
    }
}
