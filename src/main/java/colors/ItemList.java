/*
 * A plain ArrayList of indexed items that adds no behaviour of its own.
 */
package colors;

import java.util.ArrayList;

public class ItemList extends ArrayList<IndexedItem> {
}
