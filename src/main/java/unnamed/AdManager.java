/*
 * Stand-in for the ad network, which is not rebuilt here: no ad is loaded or shown. The
 * interstitial runs its callback at once, and the consent form is a plain dialog.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ellator.radio.iranianmusic.R;

public class AdManager {
    private static AdManager instance;

    /**
     * Synchronized so that threads racing on first use all get the same instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void showInterstitial(Callback callback) {
        if (callback != null) {
            // Runs on the caller's thread before this method returns.
            callback.run();
        }
    }

    public void showConsentForm(Activity activity, Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_setting_ads)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The callback runs only on OK, so a dialog dismissed any other way skips it.
                    if (callback != null) {
                        callback.run();
                    }
                })
                .show();
    }
}
