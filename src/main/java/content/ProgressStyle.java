/*
 * Two progress display styles, indeterminate and determinate, with no other data.
 */
package content;

public enum ProgressStyle {
    INDETERMINATE,
    DETERMINATE
}
