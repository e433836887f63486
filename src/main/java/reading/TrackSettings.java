package reading;

/**
 * One timed range of a recording, e.g. a verse: its label and its start and end in milliseconds.
 * An end of 0 or less means the range runs to the end of the recording.
 */
public class TrackSettings {
    private final String label;
    private final int start;
    /**
     * Only end can change after construction.
     */
    private int end;

    public TrackSettings(String label, int start, int end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }

    public String getLabel() {
        return label;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * A negative end counts as open-ended, the same as 0.
     */
    public boolean hasEnd() {
        return end > 0;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
