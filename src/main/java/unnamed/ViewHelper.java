/*
 * Sets a view's elevation by way of ViewCompat rather than calling the view directly.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewHelper {
    public static void setElevation(View v, float e) {
        ViewCompat.setElevation(v, e);
    }
}
