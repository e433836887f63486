/*
 * Image lists by slot name; add replaces any existing slot with a new empty list, and get returns
 * null for an unknown slot.
 */
package config;

import java.util.HashMap;
import java.util.Map;

public class ImageSet {
    private final Map<String, ImageList> slots = new HashMap<>();

    public void add(String slotName) {
        slots.put(slotName, new ImageList());
    }

    public ImageList get(String slotName) {
        return slots.get(slotName);
    }
}
