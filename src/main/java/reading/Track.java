package reading;

import java.util.ArrayList;

/**
 * The timed ranges of a recording, in order.
 */
public class Track extends ArrayList<TrackSettings> {

    /**
     * Both ends throw IndexOutOfBoundsException on an empty track.
     */
    public TrackSettings getFirst() {
        return get(0);
    }

    public TrackSettings getLast() {
        return get(size() - 1);
    }

    /**
     * The ranges with the label, including its lettered parts: "3" gives "3", "3a" and "3b".
     */
    public Track getRange(String label) {
        Track range = new Track();
        for (TrackSettings ts : this) {
            String l = ts.getLabel();
            // Only letters may follow the label: "3" takes "3" and "3a" but not "30" or "3-4".
            if (l.startsWith(label) && l.substring(label.length()).chars().allMatch(Character::isLetter))
                range.add(ts);
        }
        return range;
    }
}
