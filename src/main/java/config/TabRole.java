/*
 * The three roles a tab can have; each Tab starts as OTHER.
 */
package config;

public enum TabRole {
    MAIN,
    OTHER,
    ASSISTANT
}
