package positions;

/**
 * Where an element of the page starts, in page units.
 */
public class PositionEntry {
    /**
     * Both fields are fixed once built; PositionMap's iterator hands out fresh copies of its
     * pairs.
     */
    private final String id;
    private final int position;

    public PositionEntry(String id, int position) {
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }
}
