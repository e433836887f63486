/*
 * Holds one VersePositionOptions, created along with the config and returned by every call.
 */
package config;

public class ViewConfig {
    private final VersePositionOptions versePositionOptions = new VersePositionOptions();

    public VersePositionOptions getVersePositionOptions() {
        return versePositionOptions;
    }
}
