package model;

/**
 * Something to play or save that may need media or storage permissions.
 */
public interface MediaRequest {
    boolean needsMediaAccess();

    boolean needsStorageAccess();
}
