/*
 * Names two mobile platforms as constants that carry no data.
 */
package util;

public enum Platform {
    ANDROID,
    IOS
}
