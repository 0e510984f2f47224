package unnamed;

import com.bumptech.glide.request.RequestOptions;

/**
 * Crops the cover to a circle, for the round player styles.
 */
public class CircleOptions extends RequestOptions {

    public CircleOptions() {
        // A cover that is not square is cropped to a centred circle and loses its edges.
        circleCrop();
    }
}
