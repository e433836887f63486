/*
 * The three kinds of entry a SettingItem can be, chosen once in its constructor.
 */
package settings;

public enum SettingType {
    CHECKBOX,
    LIST,
    TIME
}
