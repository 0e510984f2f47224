package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    public static void openUrl(Context c, String url) {
        // The url is parsed as given. If no installed app handles it, start only logs the failure.
        start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context c, String to, String subject, String body) {
        // String concatenation turns a null address into "mailto:null". The address is not
        // encoded, so it must already be valid inside a URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(c, intent);
    }

    /**
     * A new task, so any context can start it; a device with no browser or mail app only
     * ignores the menu item instead of crashing.
     */
    private static void start(Context c, Intent intent) {
        try {
            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Only the missing-handler case is caught; any other failure of startActivity still
            // propagates.
            e.printStackTrace();
        }
    }
}
