package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {
    /**
     * Whether a network is connected now; the screens refuse to start a stream without one.
     * The deprecated call is the one Robolectric's connectivity shadow can switch off.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline; a network that is
        // still connecting also counts as offline.
        return info != null && info.isConnected();
    }
}
