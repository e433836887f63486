/*
 * Lays out styled text as wrapped lines inside a TextStyle box, measuring it or drawing it onto a
 * Canvas, and loads asset bitmaps through a memory-bounded cache. layoutText does all the work;
 * with a null canvas it only measures, so measureTextHeight and the auto-size and anchor steps of
 * measureAndDraw use the same wrapping as the final draw. measureAndDraw changes the TextStyle it
 * is given, its size and position, before the last layoutText call paints.
 */
package app.shell;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.collection.LruCache;

import model.TextAnchor;
import model.TextStyle;
import model.ValueUnit;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.ColorPrefs;
import util.FontLoader;
import util.StringUtils;

public class TextRenderer {
    private static final int MIN_SIZE_PIXELS = 1;
    private static final float MIN_SIZE_PERCENT = 0.5f;
    /**
     * Auto-size keeps shrinking until the measured text height is at most this percent of the
     * layout height.
     */
    private static final int SAFE_ZONE_PERCENT = 80;
    /**
     * Treated like the ASCII space by isWhitespace, so it also marks a place where a line may
     * break.
     */
    private static final char WHITESPACE_ZERO_WIDTH = 8203;
    private final Context context;
    private final LruCache<String, Bitmap> bitmapCache;

    public TextRenderer(Context context) {
        this.context = context;

        // The budget is one eighth of the maximum heap, in KB to match sizeOf: a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        Log.i("Images", "Creating image cache with size: " + StringUtils.formatFileSize(1024L * cacheSize));
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSizeKb(bitmap);
            }
        };
    }

    public Drawable loadImage(String path) throws IOException {
        // The asset path is the cache key. A bitmap that fails to decode is not cached, so the
        // next call tries again, and the returned BitmapDrawable wraps null; an IOException from
        // opening the asset reaches the caller.
        Bitmap bitmap = bitmapCache.get(path);
        if (bitmap == null) {
            AssetManager assetManager = context.getAssets();

            try (BufferedInputStream stream = new BufferedInputStream(assetManager.open(path))) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            if (bitmap != null) {
                bitmapCache.put(path, bitmap);
            }
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private int bitmapSizeKb(Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    private Paint createTextPaint(TextStyle layout, FontLoader fontLoader) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorPrefs.parseColor(layout.getTextColor(), Color.WHITE));
        // Called after setColor, so it replaces any alpha from the parsed color; opacity is a
        // percent, and 255 * 50 / 100 gives 127 with integer math.
        paint.setAlpha(255 * layout.getOpacity() / 100);
        applyFontStyle(fontLoader, paint, layout.isBold(), layout.isItalic());
        float textSize = layout.getFontSize();
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        if (supportsLetterSpacing()) {
            paint.setLetterSpacing(layout.getLetterSpacing());
        }

        paint.setStyle(Paint.Style.FILL);
        // SHADOW offsets the blur by its radius on both axes, GLOW uses twice the radius with no
        // offset; with fontSize 40 and shadowScale 0.05 a shadow is 2 px. Other types add no
        // shadow layer.
        switch (layout.getShadowType()) {
            case SHADOW:
                float shadow = textSize * layout.getShadowScale();
                paint.setShadowLayer(shadow, shadow, shadow, Color.BLACK);
                break;
            case GLOW:
                shadow = textSize * layout.getShadowScale() * 2;
                paint.setShadowLayer(shadow, 0, 0, Color.BLACK);
                break;
        }

        return paint;
    }

    private void drawBackground(Canvas canvas, TextStyle layout) {
        // Skipped on measuring passes, where canvas is null; the rectangle starts at the canvas
        // origin, not at the text position.
        if (canvas != null && layout.hasBackground()) {
            Paint bgPaint = new Paint();
            bgPaint.setColor(ColorPrefs.parseColor(layout.getBackgroundColor(), Color.WHITE));
            bgPaint.setStyle(Paint.Style.FILL);
            Rect bgRect = new Rect(0, 0, layout.getWidth(), layout.getHeight());
            canvas.drawRect(bgRect, bgPaint);
        }
    }

    private boolean isWhitespace(char ch) {
        return ch == ' ' || ch == WHITESPACE_ZERO_WIDTH;
    }

    private void applyFontStyle(FontLoader fontLoader, Paint paint, boolean bold, boolean italic) {
        Typeface tf;
        // Reset first because the same Paint is restyled for the subtitle, and skew or fake bold
        // from the main text would otherwise carry over.
        paint.setTextSkewX(0.0F);
        paint.setFakeBoldText(false);
        if (!bold && !italic) {
            tf = fontLoader.getRegular();
            paint.setTypeface(tf);
        } else if (bold && italic) {
            if (fontLoader.hasBoldItalic()) {
                tf = fontLoader.getBoldItalic();
                paint.setTypeface(tf);
            } else if (!fontLoader.hasBold()) {
                tf = fontLoader.getRegular();
                paint.setTypeface(tf);
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.25F);
            } else {
                tf = fontLoader.getBold();
                paint.setTypeface(tf);
                paint.setTextSkewX(-0.25F);
            }
        } else if (bold) {
            if (fontLoader.hasBold()) {
                tf = fontLoader.getBold();
                paint.setTypeface(tf);
            } else {
                tf = fontLoader.getRegular();
                paint.setTypeface(tf);
                paint.setFakeBoldText(true);
            }
        } else if (italic) {
            if (fontLoader.hasItalic()) {
                tf = fontLoader.getItalic();
                paint.setTypeface(tf);
            } else {
                tf = fontLoader.getRegular();
                paint.setTypeface(tf);
                paint.setTextSkewX(-0.25F);
            }
        }
    }

    public boolean supportsLetterSpacing() {
        return true;
    }

    /**
     * Returns the height used below layout.getY(). lineHeight holds the tallest glyph-bounds
     * height seen and serves as each line's advance. textX is the x coordinate given to drawText.
     */
    private int layoutText(Canvas canvas, TextStyle layout, FontLoader fontLoader,
                           String text, String subtitle) {
        int curHeight = 0;
        int lineHeight = 0;
        drawBackground(canvas, layout);
        Paint paint = createTextPaint(layout, fontLoader);
        int maxWidth = layout.toPixels(layout.getBoxWidth());
        List<String> lines = new ArrayList<>();
        Rect bounds = new Rect();
        StringBuilder curLine = new StringBuilder();
        int seenSpaceLoc = 0;
        // Each append re-measures the whole line; once its right edge passes maxWidth the line
        // breaks at the last whitespace seen. For "ab cd" overflowing at d, seenSpaceLoc is 2, so
        // "ab" is emitted and "cd" carries on; with no space seen the whole line, overflowing
        // character included, is emitted.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                String line = curLine.toString();
                paint.getTextBounds(line, 0, line.length(), bounds);
                lineHeight = Math.max(bounds.height(), lineHeight);
                curLine.setLength(0);
                seenSpaceLoc = 0;
                lines.add(line);
            } else {
                if (isWhitespace(ch)) {
                    seenSpaceLoc = curLine.length();
                }
                curLine.append(text.charAt(i));
                String line = curLine.toString();
                paint.getTextBounds(line, 0, line.length(), bounds);
                lineHeight = Math.max(bounds.height(), lineHeight);
                if (bounds.right > maxWidth) {
                    curLine.setLength(0);
                    if (seenSpaceLoc > 0) {
                        curLine.append(line.substring(seenSpaceLoc + 1));
                        line = line.substring(0, seenSpaceLoc);
                        seenSpaceLoc = 0;
                    }
                    lines.add(line);
                }
            }
        }
        // Text after the last newline or break becomes the final line; a trailing newline adds no
        // empty line.
        if (curLine.length() > 0) {
            lines.add(curLine.toString());
        }
        curHeight = layout.getY();
        int textX = 0;
        switch (layout.getAlignment()) {
            case CENTER:
                textX = layout.toPixels(layout.getX() + layout.getBoxWidth() / 2.0f);
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case LEFT:
                textX = layout.toPixels(layout.getX());
                paint.setTextAlign(Paint.Align.LEFT);
                break;
            case RIGHT:
                textX = layout.toPixels(layout.getX() + layout.getBoxWidth());
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        int lineSpacing = layout.getLineSpacing(lineHeight);
        int linesSoFar;
        for (linesSoFar = 0; linesSoFar < lines.size(); ++linesSoFar) {
            String line = lines.get(linesSoFar);
            // Only with ellipsis on and lines remaining does the line numbered maxLines get
            // trimmed and an ellipsis appended, ending the loop; without ellipsis every line is
            // drawn whatever maxLines is.
            boolean truncate = linesSoFar + 1 < lines.size() && layout.hasEllipsis() && linesSoFar + 1 == layout.getMaxLines();
            // Adding lineHeight first puts curHeight at the line's baseline; the spacing after the
            // last line still counts toward the height.
            curHeight += lineHeight;
            if (canvas != null) {
                if (truncate) {
                    line = line.trim() + '\u2026';
                }
                canvas.drawText(line, textX, curHeight, paint);
            }
            curHeight += lineSpacing;

            if (truncate) {
                break;
            }
        }
        if (layout.hasSubtitle() && StringUtils.isNotEmpty(subtitle)) {
            // Subtitle scale is a percent: fontSize 40 with scale 50 gives 20. Its baseline sits
            // 1.5 main line heights lower, drawn unwrapped at the same textX and alignment.
            float subtitleSize = layout.getFontSize() * layout.getSubtitleScale() / 100;
            paint.setTextSize(subtitleSize);
            applyFontStyle(fontLoader, paint, layout.isSubtitleBold(), layout.isSubtitleItalic());
            curHeight += (int) (1.5 * lineHeight);
            if (canvas != null) {
                canvas.drawText(subtitle, textX, curHeight, paint);
            }
        }
        return curHeight - layout.getY();
    }

    public int measureAndDraw(Canvas canvas, TextStyle layout, FontLoader fontLoader,
                              String text, String subtitle) {
        int newPos = 0;
        int textHeight = 0;

        if (layout.isAutoSize()) {
            textHeight = measureTextHeight(layout, fontLoader, text, subtitle);

            // Shrink the text until it fits in the safe zone of the height
            while (textHeight * 100.0f / layout.getHeight() > SAFE_ZONE_PERCENT) {
                // Each pass lowers the size one step and re-measures; with layout height 1000, a
                // text height of 900 is 90 percent, so shrinking goes on until it is 800 or less.
                if (layout.getSizeUnit() == ValueUnit.PERCENT) {
                    layout.setSize(ValueUnit.PERCENT, layout.getSizeValue() - MIN_SIZE_PERCENT);
                } else {
                    layout.setSize(ValueUnit.PIXELS, layout.getSizeValue() - MIN_SIZE_PIXELS);
                }

                textHeight = measureTextHeight(layout, fontLoader, text, subtitle);
            }
        }
        if (layout.getAnchor() != TextAnchor.NONE) {
            // A textHeight of 0 means auto-size did not run, so measure now; otherwise the
            // auto-sized height is reused.
            if (textHeight == 0) {
                textHeight = measureTextHeight(layout, fontLoader, text, subtitle);
            }

            switch (layout.getAnchor()) {
                case CENTER:
                    // With height 1000 and text height 300, CENTER gives 500 - 150 = 350 and
                    // BOTTOM gives 700; other anchors leave the position at 0.
                    newPos = layout.getHeight() / 2 - textHeight / 2;
                    break;
                case BOTTOM:
                    newPos = layout.getHeight() - textHeight;
                    break;
            }

            if (layout.getPositionUnit() == ValueUnit.PERCENT) {
                layout.setPosition(ValueUnit.PERCENT, layout.toPercent(newPos));
            } else {
                layout.setPosition(ValueUnit.PIXELS, newPos);
            }
        }

        return layoutText(canvas, layout, fontLoader, text, subtitle);
    }

    public int measureTextHeight(TextStyle layout, FontLoader fontLoader, String text, String subtitle) {
        return layoutText(null, layout, fontLoader, text, subtitle);
    }
}
