/*
 * Runs a pan-and-zoom animation from onDraw. When no transition is running, a frame asks the
 * generator for one. It then adds the time since the last frame to elapsed unless paused, and maps
 * the interpolated rect onto the whole view through the image matrix. Once elapsed reaches the
 * duration it drops the transition, so the next frame builds a new one. The listener hears each
 * start and end; restart and resume request a redraw, pause only sets a flag.
 */
package transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that pans and zooms over its image, one transition after another, as its
 * generator makes them.
 */
public class TransitionView extends ImageView {
    private final Matrix matrix = new Matrix();
    private TransitionGenerator generator;
    private TransitionListener listener;
    private Transition current;
    /**
     * Counts only time drawn while not paused; lastFrame holds the clock reading of the previous
     * draw.
     */
    private long elapsed;
    private long lastFrame;
    private boolean paused;

    public TransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only affects drawing under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransitionGenerator(TransitionGenerator generator) {
        this.generator = generator;
        restart();
    }

    public void setTransitionListener(TransitionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts again with a new transition.
     */
    public void restart() {
        current = null;
        paused = false;
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Resetting lastFrame keeps the paused gap out of elapsed, since onDraw adds now minus
        // lastFrame.
        lastFrame = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Until there is a generator, a drawable and a laid-out size, the view draws as a plain
        // ImageView and no frames are requested.
        if (generator != null && drawable != null && getWidth() > 0 && getHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            long now = SystemClock.uptimeMillis();
            if (current == null) {
                // A new transition starts with elapsed 0 and lastFrame now, so its first frame
                // shows the start rect.
                current = generator.generateNextTransition(src, dst);
                elapsed = 0;
                lastFrame = now;
                if (listener != null) {
                    listener.onTransitionStart(current);
                }
            }
            if (!paused) {
                elapsed += now - lastFrame;
            }
            lastFrame = now;
            RectF shown = current.getInterpolatedRect(elapsed);
            // A transition with no rects leaves the previous image matrix in place.
            if (shown != null) {
                // FILL stretches the shown rect onto the view's rect exactly, so that part of the
                // image fills the view.
                matrix.setRectToRect(shown, dst, Matrix.ScaleToFit.FILL);
                setImageMatrix(matrix);
            }
            // Clearing current before notifying lets the next draw generate a new transition; a
            // zero-duration transition ends on its first frame.
            if (elapsed >= current.getDuration()) {
                Transition ended = current;
                current = null;
                if (listener != null) {
                    listener.onTransitionEnd(ended);
                }
            }
            // While paused no next frame is posted, so animation stops until resume or restart
            // invalidates the view.
            if (!paused) {
                postInvalidateOnAnimation();
            }
        }
        super.onDraw(canvas);
    }

    public interface TransitionListener {

        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }
}
