package transition;

import android.graphics.RectF;

/**
 * Makes the moves of a TransitionView: each from a part of the drawable (src) shown in the
 * view's rect (dst).
 */
public interface TransitionGenerator {

    /**
     * Called once per transition, from onDraw, with the current image and view sizes.
     */
    Transition generateNextTransition(RectF src, RectF dst);

    RectF getInitialRect(RectF src, RectF dst);
}
