/*
 * Splits backslash-marked text into a flat list of tokens, keeping at most one open character
 * style while it scans from marker to marker.
 */
package app.reading;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenRun extends ArrayList<Token> {
    /**
     * A backslash, the marker name, an optional closing star, then at most one whitespace
     * character, which is dropped with the marker.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\(\\w+)(\\*?)\\s?");

    /**
     * Splits text marked up as "\p \v 1 In the beginning \wj words\wj* ...". "\v" takes the next
     * word as the verse number; "\x ... \x*" marks the text between as character style x.
     */
    public static TokenRun parse(String text) {
        TokenRun run = new TokenRun();
        String style = null;
        Matcher matcher = MARKER.matcher(text);
        int start = 0;
        while (start < text.length()) {
            boolean found = matcher.find(start);
            int end = (found ? matcher.start() : text.length());
            String plain = text.substring(start, end).trim();
            if (!plain.isEmpty()) {
                run.add(new Token(style != null ? style : "", plain, style != null));
            }
            if (!found) {
                break;
            }
            start = matcher.end();
            String marker = matcher.group(1);
            // Any closing marker ends the open style, whichever marker it names.
            if (!matcher.group(2).isEmpty()) {
                style = null;
            } else if (marker.equals("v")) {
                // The verse number runs to the next space, or to the end of the text; e.g. "\v 12
                // And" gives a "v" token with text "12".
                int space = text.indexOf(' ', start);
                int numberEnd = (space >= 0 ? space : text.length());
                run.add(new Token("v", text.substring(start, numberEnd), false));
                start = numberEnd;
            } else if (text.indexOf("\\" + marker + "*", start) >= 0) {
                style = marker;
            } else {
                run.add(new Token(marker, "", false));
            }
        }
        return run;
    }
}
