/*
 * Checks the font store reached through ViewStateStore.INSTANCE, inside a Robolectric activity
 * whose reading session supplies the font configuration. Typefaces are looked up by style name, by
 * family with weight and style, and as a whole family, and are then applied to TextViews along
 * with size and colour. Each typeface is judged by whether it measures as monospace, which tells
 * the face loaded for the search entry style apart from the one used for body text.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.builder.BaseSession;
import app.main.AppContext;
import styles.Localization;
import text.FontFace;
import util.FontLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewStateStoreTest {
    private static final ViewStateStore FONTS = ViewStateStore.INSTANCE;
    private final AppContext host = Robolectric.buildActivity(AppContext.class).setup().get();
    private final BaseSession session = ((app.AppContext) host.getApplication()).getReadingSession();

    /**
     * "iiii" and "MMMM" pair the narrowest and widest glyphs, so their widths match only when
     * every glyph has the same advance.
     */
    private static boolean isMonospace(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint.measureText("iiii") == paint.measureText("MMMM");
    }

    @Test
    public void styleFontLoadsOnceFromAssetsAndStylesTheView() {
        Typeface bold = FONTS.findTypeface(session, "ui.search.entry-text", host);
        assertTrue(isMonospace(bold));
        // The second lookup by the same style name must return the very same instance, not just an
        // equal one.
        assertSame(bold, FONTS.findTypeface(session, "ui.search.entry-text", host));
        assertNotEquals(bold, FONTS.loadTypeface(host, session, "Reader Sans", "", ""));
        assertNull(FONTS.loadTypeface(host, session, "System", "bold", "normal"));
        assertNull(FONTS.loadTypeface(host, session, "Other Sans", "normal", "normal"));
        // A face that has been added to the configuration's selection must still give null when it
        // is loaded.
        session.getConfig().getSelection().add(new FontFace("Gone", "normal", "normal", "Gone.ttf"));
        assertNull(FONTS.loadTypeface(host, session, "Gone", "normal", "normal"));

        TextView view = new TextView(host);
        Localization style = session.getConfig().createFontStyle("ui.search.entry-text");
        FONTS.applyStyle(session, view, style, host);
        assertTrue(isMonospace(view.getTypeface()));
        // Masking keeps only the bold bit, so the check passes whether or not italic is also set.
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle() & Typeface.BOLD);
        // applyDimension turns 16 sp into pixels with the activity's metrics; at a scaled density
        // of 2 that is 32 px, and it must match to within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, host.getResources().getDisplayMetrics()),
                view.getTextSize(), 0.01);
        assertEquals(0xFF1565C0, view.getCurrentTextColor());

        TextView plain = new TextView(host);
        // Applying the style named "body" by name must give a typeface that does not measure as
        // monospace, with the colour 0xFF000000.
        FONTS.applyFontName(session, plain, "body", host);
        assertFalse(isMonospace(plain.getTypeface()));
        assertEquals(0xFF000000, plain.getCurrentTextColor());
    }

    @Test
    public void familyGetsTheFacesThatExist() {
        // The family's regular face is monospace, and of the three variants only bold is present.
        FontLoader family = FONTS.loadFontFamily(host, session, "Reader Sans");
        assertTrue(isMonospace(family.getRegular()));
        assertTrue(family.hasBold());
        assertFalse(family.hasItalic());
        assertFalse(family.hasBoldItalic());
    }
}
