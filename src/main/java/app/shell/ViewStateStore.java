/*
 * Process-wide enum singleton that turns font style settings from a session's configuration into
 * Typefaces and applies them to TextViews. Lookups go from a style name or Localization to family,
 * weight and style strings, then through the configuration's Selection to a FontFace, whose file
 * is loaded once and kept in a shared map. A null Typeface throughout means the system font.
 */
package app.shell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.builder.BaseSession;
import app.builder.ConfigSource;
import text.FontFace;
import selection.Selection;
import styles.Localization;
import util.FontFileLoader;
import util.FontLoader;
import util.MediaUtils;
import util.StringUtils;

public enum ViewStateStore {
    INSTANCE;

    /**
     * Keyed by family and file name joined with no separator; nothing removes entries, so they
     * last for the process and are shared by every caller.
     */
    private final Map<String, Typeface> typefaceCache = new HashMap<>();

    public String resolveFontPath(Context context, String fontFile) {
        return MediaUtils.resolvePath(context, fontFile, "fonts");
    }

    private Typeface cachedTypeface(FontFace ff) {
        return typefaceCache.get(ff.getFamily() + ff.getFile());
    }

    private void cacheTypeface(FontFace ff, Typeface tf) {
        typefaceCache.put(ff.getFamily() + ff.getFile(), tf);
    }

    /**
     * Builds the style through ConfigSource.createFontStyle, whereas findTypefaceByName looks the
     * name up in the configuration's dictionary.
     */
    public Typeface findTypeface(BaseSession session, String fontStyleName, Context context) {
        ConfigSource configSource = session.getConfig();
        return findTypefaceForStyle(context, session, configSource.createFontStyle(fontStyleName));
    }

    public Typeface findTypefaceForStyle(Context context, BaseSession session, Localization fontStyle) {
        // A null style yields empty strings, which loadTypeface treats as a request for the system
        // font.
        String requestedFamily = fontStyle != null ? fontStyle.getString("font-family") : "";
        String requestedWeight = fontStyle != null ? fontStyle.getString("font-weight") : "";
        String requestedStyle = fontStyle != null ? fontStyle.getString("font-style") : "";
        return loadTypeface(context, session, requestedFamily, requestedWeight, requestedStyle);
    }

    public Typeface findTypefaceByName(Context context, BaseSession session, String fontStyleName) {
        ConfigSource configSource = session.getConfig();
        Localization fontStyles = configSource.getDictionary();
        Localization fontStyle = fontStyles.lookup(fontStyleName);
        return findTypefaceForStyle(context, session, fontStyle);
    }

    public Typeface loadTypeface(Context context, BaseSession session, String requestedFamily,
                                         String requestedWeight, String requestedStyle) {
        ConfigSource config = session.getConfig();
        // An empty family or "system" in any case returns null before the Selection is consulted.
        boolean shouldUseSystemFont = StringUtils.isEmpty(requestedFamily)
                || requestedFamily.equalsIgnoreCase("system");
        if (shouldUseSystemFont) {
            return null;
        }

        FontFace ff = config.getSelection().findFace(requestedFamily, requestedWeight, requestedStyle);
        if (ff == null) {
            return null;
        }

        String fontFilePath = resolveFontPath(context, ff.getFile());
        // The cache is checked per FontFace family and file, so faces sharing both share one
        // Typeface; a file that fails to load is not cached and is retried on the next call.
        Typeface typeface = cachedTypeface(ff);
        if (typeface != null) {
            return typeface;
        }

        typeface = FontFileLoader.loadFile(context, fontFilePath);
        if (typeface != null) {
            cacheTypeface(ff, typeface);
        }

        return typeface;
    }

    public int resolveFontWeight(BaseSession session, Localization fontStyle) {
        if (fontStyle == null) {
            return Typeface.NORMAL;
        }

        String weightStyle = fontStyle.getString("font-weight");
        if (StringUtils.isNotEmpty(weightStyle)) {
            // Only "bold", ignoring case, maps to Typeface.BOLD; any other value, including a
            // numeric weight such as 700, gives NORMAL.
            return weightStyle.equalsIgnoreCase("bold")
                    ? Typeface.BOLD
                    : Typeface.NORMAL;
        }

        return Typeface.NORMAL;
    }

    public void applyStyle(BaseSession session, TextView textView, Localization fontStyle, Context context) {
        Typeface typeface = findTypefaceForStyle(context, session, fontStyle);
        applyTypefaceToView(session, textView, fontStyle, typeface);
    }

    public void applyTypefaceToView(BaseSession session, TextView textView,
                                             Localization fontStyle, Typeface typeface) {
        if (textView == null) {
            return;
        }

        int weightStyle = resolveFontWeight(session, fontStyle);
        // A null typeface here falls back to the default family in the resolved weight style.
        textView.setTypeface(typeface, weightStyle);

        // Size is applied in sp only when positive, so a size of 0 keeps the view's current size.
        int fontSizeSp = fontStyle != null ? fontStyle.getInt("font-size") : 0;
        if (fontSizeSp > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; an empty
        // color leaves the view's color unchanged.
        String color = session.getConfig().getThemedValue(fontStyle, "color");
        if (StringUtils.isNotEmpty(color)) {
            textView.setTextColor(Color.parseColor(color));
        }
    }

    public void applyFontName(BaseSession session, TextView textView, String fontStyleName, Context context) {
        Typeface typeface = findTypefaceByName(context, session, fontStyleName);
        applyFontWithTypeface(session, textView, fontStyleName, typeface);
    }

    public void applyFontWithTypeface(BaseSession session, TextView textView, String fontStyleName, Typeface typeface) {
        Localization fontStyle = session.getConfig().getDictionary().lookup(fontStyleName);
        applyTypefaceToView(session, textView, fontStyle, typeface);
    }

    public FontLoader loadFontFamily(Context context, BaseSession session, String requestedFamily) {
        FontLoader loader = new FontLoader();
        Selection selection = session.getConfig().getSelection();

        // The regular face is always requested; bold, italic and bold-italic are loaded only when
        // the Selection has that face, so their setters are not called otherwise.
        loader.setRegular(loadTypeface(context, session, requestedFamily, "normal", "normal"));
        if (selection.hasFace(requestedFamily, "bold", "normal")) {
            loader.setBold(loadTypeface(context, session, requestedFamily, "bold", "normal"));
        }
        if (selection.hasFace(requestedFamily, "normal", "italic")) {
            loader.setItalic(loadTypeface(context, session, requestedFamily, "normal", "italic"));
        }
        if (selection.hasFace(requestedFamily, "bold", "italic")) {
            loader.setBoldItalic(loadTypeface(context, session, requestedFamily, "bold", "italic"));
        }

        return loader;
    }
}
