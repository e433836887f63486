/*
 * Receives single and double taps on the reading screen.
 */
package views;

public interface TapListener {

    void onScreenTap();

    void onScreenDoubleTap();
}
