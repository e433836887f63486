/*
 * Holds one settings-screen entry as a mutable bean: the type is fixed when the item is built, and
 * every other field stays null, or false for defaultChecked, until its setter runs, so readers
 * must handle unset values.
 */
package settings;

/**
 * One entry of the settings screen. Category, title, summary and entries are translation keys.
 */
public class SettingItem {
    private final SettingType type;
    private String category;
    private String title;
    private String summary;
    /**
     * This is the value SettingsPage.find compares against; an item whose key was never set never
     * matches a find.
     */
    private String key;
    private boolean defaultChecked;
    private String defaultValue;
    private String[] entries;
    private String[] entryValues;

    public SettingItem(SettingType type) {
        this.type = type;
    }

    public SettingType getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setDefaultChecked(boolean defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Stores the caller's array itself, not a copy, so later edits to that array show through
     * getEntries; setEntryValues stores its array the same way.
     */
    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    public String[] getEntries() {
        return entries;
    }

    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
    }

    public String[] getEntryValues() {
        return entryValues;
    }
}
