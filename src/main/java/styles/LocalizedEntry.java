/*
 * The string and integer property reads that Localization implements for a style.
 */
package styles;

public interface LocalizedEntry {

    String getString(String key);

    int getInt(String key);
}
