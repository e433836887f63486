package positions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start positions of the page's elements by id, in page order.
 */
public class PositionMap implements Iterable<PositionEntry> {
    /**
     * Insertion order is the page order that findIdAt relies on. Putting an id again updates its
     * position but keeps its first place.
     */
    private final Map<String, Integer> positions = new LinkedHashMap<>();

    public void put(String id, int position) {
        positions.put(id, position);
    }

    public boolean containsKey(String id) {
        return positions.containsKey(id);
    }

    /**
     * The element's position, or -1 if it has none.
     */
    public int indexOf(String id) {
        Integer position = positions.get(id);
        return position != null ? position : -1;
    }

    /**
     * The last element starting at or above y; if none, null, or the first element when not exact.
     */
    public String findIdAt(int y, boolean exact) {
        String found = null;
        // A later entry at or above y replaces an earlier one. With b=100 and c=200, y=150 gives
        // b. y=50 gives null when exact and b when not.
        for (Map.Entry<String, Integer> entry : positions.entrySet()) {
            if (entry.getValue() <= y) {
                found = entry.getKey();
            } else if (found == null && !exact) {
                return entry.getKey();
            }
        }
        return found;
    }

    /**
     * The start of the element that y falls in (e.g. a section), 0 above the first one.
     */
    public int getOffset(int y) {
        int offset = 0;
        // Takes the largest position at or above y, whatever the order. With 0, 120 and 300, y=250
        // gives 120.
        for (int position : positions.values()) {
            if (position <= y && position > offset) {
                offset = position;
            }
        }
        return offset;
    }

    @Override
    public Iterator<PositionEntry> iterator() {
        // Iterates over a copy, so the map may change during iteration, and remove on this
        // iterator leaves the map alone.
        List<PositionEntry> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : positions.entrySet()) {
            entries.add(new PositionEntry(entry.getKey(), entry.getValue()));
        }
        return entries.iterator();
    }
}
