/*
 * Hands image loading for the multi screen straight to ImageLoader.load, passing the same four
 * arguments through unchanged.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

/**
 * The multi screen's name for ImageLoader.load.
 */
public class ImageUtils {

    public static void loadImage(Context context, ImageView imageView, String url, int placeholderRes) {
        ImageLoader.load(context, imageView, url, placeholderRes);
    }
}
