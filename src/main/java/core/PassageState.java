package core;

/**
 * The reading state of the passage on screen, kept by the session across screens.
 */
public class PassageState {
}
