package selection;

import java.util.ArrayList;

/**
 * The user's annotations (highlights, notes) made in this session.
 */
public class Annotations extends ArrayList {
}
