/*
 * The two page orientations, lower-cased into ListConfig keys for border pieces.
 */
package app.config;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
