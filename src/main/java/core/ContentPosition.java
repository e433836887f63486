package core;

/**
 * Where a content walk stands; passed through to each listener call.
 */
public class ContentPosition {
}
