/*
 * Two dialog button choices, OK and CANCEL, with no further data.
 */
package content;

public enum DialogButton {
    OK,
    CANCEL
}
