package app.reading;

import core.ContentPosition;

/**
 * The start of the session's content, for a walk over all of it.
 */
public class ContentSource extends ContentPosition {
}
