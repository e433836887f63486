package styles;

import java.util.Set;

import util.StringUtils;

/**
 * A style of the page text (e.g. "body" or "span.wj") as a CSS rule: its selector and the
 * properties the style sets.
 */
public class CssRule {
    private final Localization style;

    public CssRule(Localization style) {
        this.style = style;
    }

    public String getSelector() {
        return style.getName();
    }

    public boolean hasProperty(String name) {
        // A property set to "" counts as absent.
        return StringUtils.isNotEmpty(style.getString(name));
    }

    public Set<String> getProperties() {
        // A live view of the style's keys, in the order they were set.
        return style.getKeys();
    }
}
