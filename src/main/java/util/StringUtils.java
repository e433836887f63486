/*
 * Static string helpers for empty checks, number parsing, path pieces, verse ids, URL decoding and
 * HTML escaping. The number helpers return 0 instead of throwing, and toInt and toSecondInt both
 * finish through parseInt.
 */
package util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * \d matches ASCII digits only; toSecondInt uses this pattern to find runs of digits.
     */
    private static final Pattern INTEGER = Pattern.compile("\\d+");
    /**
     * Used as a whole-string match: v, then digits, then at most one lowercase letter.
     */
    private static final Pattern VERSE_ID = Pattern.compile("v\\d+[a-z]?");

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(String s) {
        return !isNotEmpty(s);
    }

    public static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    public static String normalize(String s) {
        // NFC joins a base letter and a combining accent into one char, so texts that look the
        // same compare equal.
        return s != null ? Normalizer.normalize(s, Normalizer.Form.NFC) : null;
    }

    public static int parseInt(String s) {
        try {
            // Trims, then parses; null, empty, non-numeric or out-of-int-range text all give 0.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The first whole number in the text, e.g. 12 for "ch12"; 0 if there is none.
     */
    public static int toInt(String s) {
        int start = 0;
        // Skips to the first digit; for "ch12x3" start stops at 2, getLeadingDigits returns "12",
        // and the result is 12.
        while (s != null && start < s.length() && !Character.isDigit(s.charAt(start))) {
            start++;
        }
        // Text with no digit gives 0, and a digit run beyond the int range also gives 0 through
        // parseInt.
        return s != null && start < s.length() ? parseInt(getLeadingDigits(s, start)) : 0;
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        if (isEmpty(s)) {
            return defaultValue;
        }
        // Any non-empty text other than true or yes, in any case, or 1 gives false rather than the
        // default.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    public static String padNumber(int number, int width) {
        // Zero-pads to the width, e.g. 7 with width 3 gives 007; a number wider than width is not
        // cut.
        return String.format(Locale.ROOT, "%0" + width + "d", number);
    }

    public static String getLeadingDigits(String s, int start) {
        int end = start;
        // Stops at the first non-digit; when start already sits on a non-digit the result is
        // empty.
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return s.substring(start, end);
    }

    public static boolean isLatin(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only letters are checked, so digits, spaces and punctuation never make text
            // non-Latin, and empty text counts as Latin.
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.LATIN) {
                return false;
            }
        }
        return true;
    }

    public static List<String> split(String s, char separator) {
        List<String> result = new ArrayList<>();
        int start = 0;
        int pos;
        // Keeps empty pieces: "a,,b" gives a, empty, b, and "" gives one empty piece, because the
        // last piece is added after the loop.
        while ((pos = s.indexOf(separator, start)) >= 0) {
            result.add(s.substring(start, pos));
            start = pos + 1;
        }
        result.add(s.substring(start));
        return result;
    }

    public static String getFileName(String path) {
        // Returns everything after the last slash, or the whole path when it has none; a trailing
        // slash gives an empty name.
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    public static String getFileExtension(String path) {
        String name = emptyIfNull(getFileName(path));
        int dot = name.lastIndexOf('.');
        // Only the file name's last dot counts, so a dot in a folder name is ignored; "a.tar.gz"
        // gives gz, and a name without a dot gives empty.
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // unit is the power of 1024, the index of the highest set bit divided by 10; e.g. 1536 has
        // bit 10, so unit 1, giving "1.5 KB". The letter is taken from KMGTPE at unit minus 1.
        int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format(Locale.ROOT, "%.1f %sB", (double) bytes / (1L << (unit * 10)), "KMGTPE".charAt(unit - 1));
    }

    /**
     * The second run of digits in the text as a number, e.g. 300 in "TEXT-SELECTED-120-300"; 0 if
     * none.
     */
    public static int toSecondInt(String s) {
        Matcher matcher = INTEGER.matcher(emptyIfNull(s));
        // The first find passes the first run, so the group is the second run; for "120" the
        // second find fails and the result is 0.
        return matcher.find() && matcher.find() ? parseInt(matcher.group()) : 0;
    }

    /**
     * A verse's element id in a page: "v" and the verse number, with a letter for a part of a
     * verse, e.g. "v3" or "v3a".
     */
    public static boolean isVerseId(String id) {
        return id != null && VERSE_ID.matcher(id).matches();
    }

    /**
     * The id of the whole verse, e.g. "v3" for "v3a".
     */
    public static String normalizeVerse(String id) {
        // Drops only one trailing letter; an id ending in a digit, e.g. v12, is returned as it is.
        return Character.isLetter(id.charAt(id.length() - 1)) ? id.substring(0, id.length() - 1) : id;
    }

    /**
     * Decodes %xx escapes; a '+' stays a '+'.
     */
    public static String decodeUrl(String s) {
        try {
            // Writing + as %2B keeps URLDecoder from turning it into a space; a malformed escape,
            // such as a lone %, returns the input unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static String booleanToString(boolean b) {
        return String.valueOf(b);
    }

    /**
     * The text with the HTML special characters escaped; "" for null.
     */
    public static String escapeHtml(String s) {
        // & is replaced first so the & of the entities added later is not escaped again; single
        // quotes are left as they are.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
