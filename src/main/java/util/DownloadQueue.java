/*
 * A plain list of Item objects; it adds nothing beyond ArrayList.
 */
package util;

import java.util.ArrayList;

public class DownloadQueue extends ArrayList<Item> {
}
