package config;

/**
 * How Bloom books are played: "independent" when the player runs on its own rather than for this
 * app (setting "bloom-player-independent").
 */
public class BloomOptions {
    private final boolean independent;

    /**
     * Fixed once built; a changed setting needs a new instance.
     */
    public BloomOptions(boolean independent) {
        this.independent = independent;
    }

    public boolean isIndependent() {
        return independent;
    }
}
