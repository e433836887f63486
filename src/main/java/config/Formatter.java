package config;

public class Formatter {

    /**
     * Fills "%id%" and "%n%" in the format, e.g. "%id%-%n%" with "C01" and 7 gives "C01-7".
     */
    public static String formatKey(String format, String id, int number) {
        // The id is filled in first, so a "%n%" inside the id is replaced too.
        return format.replace("%id%", id).replace("%n%", Integer.toString(number));
    }
}
