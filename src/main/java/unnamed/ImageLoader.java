package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads station artwork through Glide. The placeholder shows while loading and stays when the
 * image cannot be had.
 */
public class ImageLoader {

    public static void load(Context context, ImageView imageView, String url, int placeholderRes) {
        loadWithOptions(context, imageView, url, new RequestOptions(), placeholderRes);
    }

    public static void loadWithOptions(Context context, ImageView imageView, String url, RequestOptions options,
                                       int placeholderRes) {
        // The same resource serves as both placeholder and error image, so a failed load or a null
        // url shows it too. Glide.with ties the request to the context's lifecycle.
        Glide.with(context).load(url).apply(options).placeholder(placeholderRes).error(placeholderRes)
                .into(imageView);
    }
}
