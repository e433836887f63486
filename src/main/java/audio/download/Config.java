/*
 * Holds the audio player's playback state and control mode, both starting at OFF, and two separate
 * settings objects, one for playback and one for the controller.
 */
package audio.download;

import app.media.PlaybackSettings;
import app.media.PlaybackState;

/**
 * The audio player's state: whether it plays, the mode of its controls, and their settings.
 */
public class Config {
    private final PlaybackSettings playbackSettings = new PlaybackSettings();
    private final PlaybackSettings controllerSettings = new PlaybackSettings();
    private PlaybackState state = PlaybackState.OFF;
    private PlaybackState mode = PlaybackState.OFF;

    /**
     * Readiness depends on the mode alone, not on whether audio is playing.
     */
    public boolean isReady() {
        return mode != PlaybackState.OFF;
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getMode() {
        return mode;
    }

    public PlaybackSettings getPlaybackSettings() {
        return playbackSettings;
    }

    public PlaybackSettings getControllerSettings() {
        return controllerSettings;
    }

    /**
     * Only the state is reset; the mode stays as it was, so isReady gives the same answer after
     * stopping.
     */
    public void stop() {
        state = PlaybackState.OFF;
    }
}
