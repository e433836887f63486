/*
 * A list of bookmarks with all the behaviour of ArrayList and nothing added.
 */
package bookmarks;

import app.reading.Bookmark;

import java.util.ArrayList;

public class Bookmarks extends ArrayList<Bookmark> {
}
