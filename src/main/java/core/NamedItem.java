package core;

public class NamedItem {
    private final String value;

    public NamedItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
