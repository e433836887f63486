package views;

import android.content.Context;
import android.view.MotionEvent;

import transition.TransitionView;

/**
 * A page's moving top image; a tap on it is a screen tap.
 */
public class TopGifView extends TransitionView {
    private TapListener tapListener;

    public TopGifView(Context context) {
        super(context, null);
    }

    public void setOnScreenTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap counts on finger lift only.
        if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
            tapListener.onScreenTap();
        }
        // True claims every touch, so the rest of each gesture comes here and no view behind gets
        // it.
        return true;
    }
}
