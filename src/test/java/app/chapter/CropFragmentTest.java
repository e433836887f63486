/*
 * Tests the crop screen, which the activity opens from a "crop:" plus file path extra. A generated
 * PNG encodes each pixel's position in its colour, so the corner colours of the saved JPEG show
 * which square of the photo was cut out. Gestures are built as multi-pointer MotionEvents sent to
 * the image view. Saving is triggered through the menu item, which writes cropped.jpg and reports
 * its path in a toast.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.main.AppContext;
import app.reader.R;

/**
 * The photo is 2160x1440, its colour telling where a pixel is: red x/16, green y/16. It shows
 * at 1080x720 in a view 320 wide (3.375 image pixels a view pixel).
 */
@RunWith(RobolectricTestRunner.class)
public class CropFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppContext host;
    private ImageView view;

    @Before
    public void open() throws Exception {
        BufferedImage photo = new BufferedImage(2160, 1440, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 2160; x++) {
            for (int y = 0; y < 1440; y++) {
                // Red is x/16 and green is y/16, so the largest values (2159/16 = 134 and 1439/16
                // = 89) fit in one byte; blue stays 0.
                photo.setRGB(x, y, (x / 16) << 16 | (y / 16) << 8);
            }
        }
        File image = folder.newFile("photo.png");
        ImageIO.write(photo, "png", image);
        // The extra carries the file's path, which comes from File.toString.
        host = Robolectric.buildActivity(AppContext.class, new Intent().putExtra("screen", "crop:" + image)).setup().get();
        ShadowLooper.idleMainLooper();
        view = host.findViewById(R.id.cropImage);
    }

    private void touch(int action, float... xy) {
        // The arguments are x,y pairs, one pair for each pointer, so six floats make three
        // pointers.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Both precisions are 1, and meta state, buttons, device, edge flags, source and flags are
        // all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two fingers about a fixed point: the pinch starts once they are from apart, then they
     * move to be to apart.
     */
    private void pinch(float from, float to) {
        // The fingers go down 20 px further out than the first spacing, so the first move brings
        // them exactly from apart around the centre (200, 400).
        touch(MotionEvent.ACTION_DOWN, 200, 400 - from / 2 - 20);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 400 - from / 2 - 20, 200, 400 + from / 2 + 20);
        touch(MotionEvent.ACTION_MOVE, 200, 400 - from / 2, 200, 400 + from / 2);
        touch(MotionEvent.ACTION_MOVE, 200, 400 - to / 2, 200, 400 + to / 2);
    }

    /**
     * Saves as the user does, and checks the file and where its corners lie in the photo (JPEG
     * shifts the colours a little).
     */
    private void assertSaved(int left, int top, int size) throws Exception {
        shadowOf(host).clickMenuItem(R.id.saveCrop);
        ShadowLooper.idleMainLooper();
        String path = ShadowToast.getTextOfLatestToast();
        // The toast text is the saved path, in the app's external files folder.
        assertEquals(new File(host.getExternalFilesDir(null), "cropped.jpg").getPath(), path);
        BufferedImage saved = ImageIO.read(new File(path));
        assertEquals(1080, saved.getWidth());
        assertEquals(1080, saved.getHeight());
        // The top-left output pixel should come from (left, top) and the bottom-right one from
        // (left + size - 1, top + size - 1).
        assertColour(left, top, saved.getRGB(0, 0));
        assertColour(left + size - 1, top + size - 1, saved.getRGB(1079, 1079));
    }

    private void assertColour(int x, int y, int rgb) {
        // The tolerance of 4 on each channel absorbs JPEG colour drift.
        assertEquals(x / 16, rgb >> 16 & 0xFF, 4);
        assertEquals(y / 16, rgb >> 8 & 0xFF, 4);
    }

    @Test
    public void showsTheScaledImageWithACentredFrameAndSavesIt() throws Exception {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(1080, shown.getWidth());
        assertEquals(720, shown.getHeight());
        // The start frame is 1296, which is 0.9 of the 1440 height, centred on the image: left =
        // (2160 - 1296) / 2 = 432 and top = (1440 - 1296) / 2 = 72.
        assertSaved(432, 72, 1296);
        // Saving also closes the crop fragment.
        assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void dragMovesTheFrameWithinTheImage() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        // A 200 px drag is 675 image px; 432 + 675 is clamped to 2160 - 1296 = 864, and 72 + 675
        // is clamped to 1440 - 1296 = 144.
        assertSaved(864, 144, 1296);
    }

    @Test
    public void pinchResizesTheFrame() throws Exception {
        pinch(600, 300);
        // Halving the finger spacing halves the frame to 648 around the same centre (1080, 720):
        // 1080 - 324 = 756 and 720 - 324 = 396.
        assertSaved(756, 396, 648);
    }

    @Test
    public void pinchNearAnEdgeKeepsTheFrameInside() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        pinch(300, 600);
        // Doubling would make the frame 2592, but it is capped at the 1440 image height and kept
        // inside the image, which gives left 2160 - 1440 = 720 and top 0.
        assertSaved(720, 0, 1440);
    }
}
