package media;

/**
 * How a page image moves: not at all, or panning and zooming from one region to another.
 */
public enum WrapMode {
    NONE,
    PAN_ZOOM
}
