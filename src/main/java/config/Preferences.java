/*
 * Every setting is stored as text inside a SettingValue, so booleans and ints are turned into
 * strings on write and parsed again on read. The typed getters fall back to their default only
 * when the key is absent; getString(key) returns null in that case.
 */
package config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import access.AccessRules;

/**
 * A key/value settings store.
 */
public class Preferences {
    private final Map<String, SettingValue> values = new HashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void putAll(Preferences other) {
        // Keys present in both stores take the other store's value.
        values.putAll(other.values);
    }

    public SettingValue getSetting(String key) {
        return values.get(key);
    }

    public SettingValue put(String key, String value) {
        // Returns the value the key held before, or null if it had none.
        return values.put(key, new SettingValue(value));
    }

    public String getString(String key) {
        SettingValue value = values.get(key);
        return value != null ? value.getString() : null;
    }

    public String getString(String key, String defaultValue) {
        return getStringOrDefault(key, defaultValue);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        // Presence decides, not the value: a key stored with null text returns null rather than
        // the default.
        return contains(key) ? getString(key) : defaultValue;
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return util.StringUtils.toBoolean(getString(key), defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        // A key that is present but holds non-numeric text is still parsed by SettingValue.getInt,
        // so the default is not used for it.
        return contains(key) ? getSetting(key).getInt() : defaultValue;
    }

    public void setInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public AccessRules getAccessRules() {
        return new AccessRules(this);
    }

    /**
     * The interface language the user chose ("interface-language"), else the device's.
     */
    public Language getLocale() {
        // With no "interface-language" setting, a device set to English gives the code "en".
        return new Language(getStringOrDefault("interface-language", Locale.getDefault().getLanguage()));
    }
}
