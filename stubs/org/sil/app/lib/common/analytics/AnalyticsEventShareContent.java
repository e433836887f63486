// Stand-in for the outside analytics library's AnalyticsEventShareContent class (not available):
// the event of a user sharing content, a plain value of named attributes.
package org.sil.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEventShareContent {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public AnalyticsEventShareContent withAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
