package transition;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * A move of the shown part of an image from one rect to another over a duration.
 */
public class Transition {
    private final RectF from;
    private final RectF to;
    private final long duration;
    private final Interpolator interpolator;

    public Transition(RectF from, RectF to, long duration, Interpolator interpolator) {
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The rect shown after the elapsed time; null when the transition has no rects.
     */
    public RectF getInterpolatedRect(long elapsed) {
        // With no rects there is nothing to move, so callers keep the current matrix.
        if (from == null || to == null) {
            return null;
        }
        // A duration of 0 jumps straight to "to". Elapsed time past the duration is clamped.
        // Example: 500 ms of 1000 with a linear interpolator gives t = 0.5.
        float t = duration > 0 ? interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration)) : 1f;
        // Each edge moves by t of its distance. Example: left 0 to 100 at t = 0.5 gives 50.
        return new RectF(from.left + t * (to.left - from.left), from.top + t * (to.top - from.top),
                from.right + t * (to.right - from.right), from.bottom + t * (to.bottom - from.bottom));
    }
}
