/*
 * Opens the image viewer through the main activity and checks how taps and buttons drive its
 * controls and fullscreen state. startViewer launches AppContext on an image screen, takes the
 * activity intent it started and adds the fullscreen extra when one is given. It then builds
 * ImageActivity from that intent. The tests tap the image or click buttons, then read the
 * controls' visibility and the window's fullscreen flag.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.main.AppContext;
import app.main.ImageActivity;
import core.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    private ImageActivity startViewer(String screen, Boolean fullscreen) {
        AppContext host = Robolectric.buildActivity(AppContext.class,
                new Intent(Intent.ACTION_MAIN).putExtra("screen", screen)).setup().get();
        // The image screen makes AppContext start another activity; its intent must target
        // ImageActivity and is reused to build the viewer.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // Null leaves the extra out, so the viewer's default applies: fullscreen with controls
        // hidden, as the first test shows.
        if (fullscreen != null) {
            intent.putExtra("fullscreen", fullscreen);
        }
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    private static void tap(View view) {
        // A down and an up 50 ms apart at the same point make one tap; idling the main looper for
        // 500 ms lets delayed work run before the checks.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean isFullscreen(ImageActivity viewer) {
        // Fullscreen is read only from the window's FLAG_FULLSCREEN bit.
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void showsImageFullScreenAndTapsToggleHideAndClose() {
        ImageActivity viewer = startViewer("image:images/picture.png", null);
        View image = viewer.findViewById(ViewIds.imageView);
        View controls = viewer.findViewById(ViewIds.controlsLayout);
        assertEquals(320, ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertTrue(isFullscreen(viewer));

        // Each tap toggles: the first shows the controls and leaves fullscreen, the next hides
        // them again.
        tap(image);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertFalse(isFullscreen(viewer));
        tap(image);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The hide button hides the controls without finishing the activity; only the close button
        // finishes it.
        tap(image);
        viewer.findViewById(ViewIds.hideControlsButton).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertFalse(viewer.isFinishing());
        viewer.findViewById(ViewIds.closeButton).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void startsWithControlsWhenNotFullscreen() {
        // With fullscreen false the controls start visible and the window has no fullscreen flag.
        ImageActivity viewer = startViewer("image:images/picture.png", false);
        assertEquals(View.VISIBLE, viewer.findViewById(ViewIds.controlsLayout).getVisibility());
        assertFalse(isFullscreen(viewer));
    }
}
