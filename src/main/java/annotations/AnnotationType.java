/*
 * The two kinds of annotation that an AnnotationList filters by.
 */
package annotations;

public enum AnnotationType {
    BOOKMARK,
    HIGHLIGHT
}
