/*
 * An ImageView that reports each lifted finger as a screen tap to its listener, if one is set.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A page's top image; a tap on it is a screen tap.
 */
public class TopImageView extends ImageView {
    private TapListener tapListener;

    public TopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScreenTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP counts, even one ending a drag. Returning true for every event, including
        // ACTION_DOWN, keeps the rest of each gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
            tapListener.onScreenTap();
        }
        return true;
    }
}
