/*
 * The two states of a player: off or playing.
 */
package app.media;

public enum PlaybackState {
    OFF,
    PLAYING
}
