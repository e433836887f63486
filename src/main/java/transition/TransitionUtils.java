/*
 * Width over height, e.g. 2.0 for a 200 by 100 rect; under float division a zero height gives
 * infinity or NaN.
 */
package transition;

import android.graphics.RectF;

public class TransitionUtils {

    public static float getRectRatio(RectF rect) {
        return rect.width() / rect.height();
    }
}
