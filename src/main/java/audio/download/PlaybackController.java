package audio.download;

/**
 * Drives the audio player from the screen's controls.
 */
public class PlaybackController {
    private final Config player;

    /**
     * Keeps the given player state object itself.
     */
    public PlaybackController(Config player) {
        this.player = player;
    }
}
