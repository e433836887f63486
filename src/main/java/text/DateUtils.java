/*
 * Formats the current time in the default time zone, with no offset written; Locale.ROOT keeps the
 * digits ASCII whatever the device language.
 */
package text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The time now, e.g. "2024-05-01T09:30:00".
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
