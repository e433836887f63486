/*
 * A list of media sources; find returns the first source whose id equals the given id, or null.
 */
package content;

import java.util.ArrayList;

public class MediaSourceList extends ArrayList<MediaSource> {

    public MediaSource find(String id) {
        for (MediaSource source : this) {
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }
}
