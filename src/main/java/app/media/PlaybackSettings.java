package app.media;

/**
 * The settings of an audio player or of its controls.
 */
public class PlaybackSettings {
}
