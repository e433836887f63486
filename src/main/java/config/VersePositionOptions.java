package config;

/**
 * How the page reports where its verses are: one call per verse, or one batch (the default).
 */
public class VersePositionOptions {
    /**
     * False by default, which means one batch.
     */
    private boolean separateCalls;

    public boolean useSeparateCalls() {
        return separateCalls;
    }
}
