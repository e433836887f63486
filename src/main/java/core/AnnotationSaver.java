/*
 * Each save or delete first updates the session's annotation list, and for a deletion also the
 * page's. It then rewrites the page's whole stored entry from page.getAnnotations(). Entries are
 * keyed by book id, chapter id and page number. loadAnnotations needs the session's books and
 * chapters to be in place, and it adds each stored annotation to both the page and the session.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import annotations.Annotation;
import annotations.AnnotationList;
import annotations.AnnotationType;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;

/**
 * Keeps the reader's bookmarks and highlights in the app's shared preferences, one entry per page
 * holding the page's annotations, so that they are there again when the app restarts.
 */
public class AnnotationSaver {
    /**
     * The name of the private preferences file; annotations saved under another name are not read
     * back.
     */
    private static final String STORE = "annotations";

    private final SharedPreferences store;
    private final ReadingSession session;

    public AnnotationSaver(Context context, ReadingSession session) {
        this.store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        this.session = session;
    }

    public void saveBookmark(Book book, Chapter chapter, AudioSettings page, Annotation bookmark) {
        session.getAnnotations().add(bookmark);
        writePage(book, chapter, page);
    }

    public void saveHighlights(Book book, Chapter chapter, AudioSettings page, AnnotationList highlights) {
        session.getAnnotations().addAll(highlights);
        writePage(book, chapter, page);
    }

    public void deleteAnnotations(Book book, Chapter chapter, AudioSettings page, AnnotationList annotations) {
        // The page is updated before writePage runs, since writePage stores whatever the page
        // still holds.
        page.getAnnotations().removeAll(annotations);
        session.getAnnotations().removeAll(annotations);
        writePage(book, chapter, page);
    }

    /**
     * Puts the saved annotations back on the pages of the session's books.
     */
    public void loadAnnotations() {
        for (Book book : (List<Book>) session.getBooks()) {
            for (Chapter chapter : book.getChapters()) {
                // The introduction is read as a page of its own, before the verses.
                if (chapter.hasIntroPage()) {
                    readPage(book, chapter, chapter.getIntroduction());
                }
                for (AudioSettings page : (List<AudioSettings>) chapter.getVerses()) {
                    readPage(book, chapter, page);
                }
            }
        }
    }

    private static String getKey(Book book, Chapter chapter, AudioSettings page) {
        // Book "GEN", chapter "3" and page 16 give the key "GEN|3|16".
        return book.getId() + "|" + chapter.getId() + "|" + page.getNumber();
    }

    private void writePage(Book book, Chapter chapter, AudioSettings page) {
        String key = getKey(book, chapter, page);
        // A page with no annotations has its entry removed rather than stored as an empty array,
        // so readPage later finds nothing for it.
        if (page.getAnnotations().isEmpty()) {
            // apply changes the preferences in memory at once and writes them to disk in the
            // background.
            store.edit().remove(key).apply();
            return;
        }
        try {
            JSONArray entries = new JSONArray();
            for (Annotation annotation : page.getAnnotations()) {
                JSONObject entry = new JSONObject();
                // The type is stored by its enum name, so renaming an AnnotationType constant
                // makes readPage's valueOf throw for entries saved before the rename.
                entry.put("type", annotation.getType().name());
                entry.put("element", annotation.getElementId());
                // If the date is null, org.json's put leaves the "date" key out, and readPage's
                // optString then gives null back.
                entry.put("color", annotation.getColor());
                entry.put("date", annotation.getDate());
                if (annotation.hasReference()) {
                    // Only the reference key is stored; readPage rebuilds the Bookmark from it and
                    // gives it the annotation's element id.
                    entry.put("reference", annotation.getReference().getKey());
                }
                entries.put(entry);
            }
            store.edit().putString(key, entries.toString()).apply();
        } catch (JSONException e) {
            // A JSON error becomes an unchecked exception, so callers do not have to handle
            // JSONException.
            throw new IllegalStateException("Cannot save the annotations of " + key, e);
        }
    }

    private void readPage(Book book, Chapter chapter, AudioSettings page) {
        String key = getKey(book, chapter, page);
        // No entry means nothing was saved for this page.
        String saved = store.getString(key, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray entries = new JSONArray(saved);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // The type, element and color fields are required; a missing one throws
                // JSONException, which is rethrown as IllegalStateException.
                Annotation annotation = new Annotation(AnnotationType.valueOf(entry.getString("type")),
                        entry.getString("element"), entry.getInt("color"), entry.optString("date", null));
                if (entry.has("reference")) {
                    Bookmark reference = new Bookmark(entry.getString("reference"));
                    reference.setElementId(annotation.getElementId());
                    annotation.setReference(reference);
                }
                page.getAnnotations().add(annotation);
                session.getAnnotations().add(annotation);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot read the annotations of " + key, e);
        }
    }
}
