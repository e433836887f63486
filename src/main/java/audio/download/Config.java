package audio.download;

/**
 * The app's audio player.
 */
public class Config {
}
