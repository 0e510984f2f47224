package unnamed;

import com.bumptech.glide.request.RequestOptions;

/**
 * Fills the screen with the cover, for the background picture of layout mode 1.
 */
public class BackgroundOptions extends RequestOptions {

    public BackgroundOptions() {
        // Scales the image to cover the whole view and cuts off what overflows.
        centerCrop();
    }
}
