/*
 * Wraps the text of one setting; getInt parses that text with StringUtils.parseInt on each call.
 */
package config;

public class SettingValue {
    private final String value;

    public SettingValue(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }

    public int getInt() {
        return util.StringUtils.parseInt(value);
    }
}
