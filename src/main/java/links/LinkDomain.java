package links;

public class LinkDomain {
    private final LinkKey key;
    private final String value;

    public LinkDomain(LinkKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public LinkKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
