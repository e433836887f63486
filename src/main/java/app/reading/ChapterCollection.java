/*
 * A plain ordered list of chapters, with ArrayList's behaviour unchanged.
 */
package app.reading;

import java.util.ArrayList;

public class ChapterCollection extends ArrayList<Chapter> {
}
