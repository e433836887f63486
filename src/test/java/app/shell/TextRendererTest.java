/*
 * Exercises TextRenderer drawing onto a real 400 by 300 bitmap, recording every drawText call
 * through a Canvas subclass. The recorded lines, Paint copies and positions show how text wraps
 * and aligns and how shadow, glow, background, ellipsis and subtitle change the output. They also
 * show how auto size and anchors move the text. Each test changes a TextStyle between calls and
 * reads back values the renderer wrote into it.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.main.AppContext;
import model.ShadowType;
import model.TextAnchor;
import model.TextStyle;
import model.ValueUnit;
import util.FontLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {
    private final AppContext host = Robolectric.buildActivity(AppContext.class).setup().get();
    /**
     * The renderer is built on a live activity, which supplies the context that loadImage reads
     * assets through.
     */
    private final TextRenderer renderer = new TextRenderer(host);
    private final FontLoader fonts = new FontLoader();
    private final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    private final List<String> lines = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private final List<float[]> points = new ArrayList<>();
    /**
     * Each recorded Paint is a copy, so it keeps the state at the moment of that call even if the
     * same Paint object changes afterwards.
     */
    private final Canvas canvas = new Canvas(bitmap) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            lines.add(text);
            paints.add(new Paint(paint));
            points.add(new float[]{x, y});
            super.drawText(text, x, y, paint);
        }
    };

    /**
     * A 400 by 300 area with text 20 pixels high and a position of 10 pixels.
     */
    private TextStyle style() {
        TextStyle style = new TextStyle(400, 300);
        style.setSize(ValueUnit.PIXELS, 20);
        style.setPosition(ValueUnit.PIXELS, 10);
        return style;
    }

    @Test
    public void loadsAssetImageThroughTheCache() throws Exception {
        BitmapDrawable first = (BitmapDrawable) renderer.loadImage("images/picture.png");
        BitmapDrawable second = (BitmapDrawable) renderer.loadImage("images/picture.png");
        assertEquals(320, first.getBitmap().getWidth());
        assertSame(first.getBitmap(), second.getBitmap());
    }

    @Test
    public void wrapsAtSpacesAndZeroWidthSpacesAndAligns() {
        TextStyle style = style();
        // With box (10, 20) and right alignment, the text breaks at the space and at the
        // zero-width space into three lines, each drawn at x 120 with each line lower than the
        // last.
        style.setBox(10, 20, Paint.Align.RIGHT);
        String text = "aaaaa bbbbb\u200Bccccc";
        renderer.measureAndDraw(canvas, style, fonts, text, null);
        assertEquals(List.of("aaaaa", "bbbbb", "ccccc"), lines);
        assertEquals(120f, points.get(0)[0], 0);
        assertEquals(Paint.Align.RIGHT, paints.get(0).getTextAlign());
        assertTrue(points.get(1)[1] > points.get(0)[1]);

        lines.clear();
        points.clear();
        // With box (0, 100) centred, the whole string fits on one line, drawn at x 200, the middle
        // of the 400-pixel width.
        style.setBox(0, 100, Paint.Align.CENTER);
        renderer.measureAndDraw(canvas, style, fonts, text, null);
        assertEquals(List.of("aaaaa bbbbb\u200Bccccc"), lines);
        assertEquals(200f, points.get(0)[0], 0);
    }

    @Test
    public void drawsShadowGlowBackgroundEllipsisAndSubtitle() {
        TextStyle style = style();
        // A shadow factor of 0.1 at size 20 gives an x offset of 2 (0.1 × 20); the blue background
        // reaches the bitmap's far corner.
        style.setShadow(ShadowType.SHADOW, 0.1f);
        style.setBackgroundColor("#0000FF");
        renderer.measureAndDraw(canvas, style, fonts, "Hello", null);
        assertEquals(2f, paints.get(0).getShadowLayerDx(), 0.001);
        assertEquals(Color.BLUE, bitmap.getPixel(399, 299));

        // A glow at the same factor sets a blur radius of 4 with no offset.
        style.setShadow(ShadowType.GLOW, 0.1f);
        style.setBox(0, 10, Paint.Align.LEFT);
        // Ellipsis 2 keeps two lines of text, the second ending in an ellipsis, and the subtitle
        // comes third at size 10, 50 percent of 20, in bold.
        style.setEllipsis(2);
        style.setSubtitle(50, true, false);
        lines.clear();
        paints.clear();
        int height = renderer.measureAndDraw(canvas, style, fonts, "aaa bbb ccc ddd eee", "Sub");
        assertEquals(4f, paints.get(0).getShadowLayerRadius(), 0.001);
        assertEquals(0f, paints.get(0).getShadowLayerDx(), 0);
        assertEquals(3, lines.size());
        assertEquals("bbb\u2026", lines.get(1));
        assertEquals("Sub", lines.get(2));
        assertEquals(10f, paints.get(2).getTextSize(), 0);
        assertTrue(paints.get(2).isFakeBoldText());
        // measureTextHeight gives the same height as a full draw, so layout can be measured
        // without a canvas.
        assertEquals(height, renderer.measureTextHeight(style, fonts, "aaa bbb ccc ddd eee", "Sub"));
    }

    @Test
    public void autoSizeShrinksToFitAndAnchorsMoveText() {
        TextStyle style = new TextStyle(400, 300);
        // Text sized at 20 percent that cannot fit makes auto size store a smaller size in the
        // style and keeps the height within 240.
        style.setSize(ValueUnit.PERCENT, 20);
        style.setAutoSize(true);
        String text = "A long line of words that will never fit at this size";
        int height = renderer.measureAndDraw(canvas, style, fonts, text, null);
        assertTrue(style.getSizeValue() < 20);
        assertTrue(height <= 240);

        style = style();
        // measureAndDraw writes y into the style: the bottom anchor puts the text's end at 300,
        // and the centre anchor puts y at 150 minus half the height.
        style.setAnchor(TextAnchor.BOTTOM);
        height = renderer.measureAndDraw(canvas, style, fonts, "Bottom", null);
        assertEquals(300, style.getY() + height);
        style.setAnchor(TextAnchor.CENTER);
        renderer.measureAndDraw(canvas, style, fonts, "Bottom", null);
        assertEquals(150 - height / 2, style.getY());
    }
}
