package app.reading;

import util.StringUtils;

import java.util.List;

/**
 * A reference: book collection (may be empty), book id (e.g. "MAT"), chapter, and optionally
 * verses ("3" or "3-5") and an end chapter and verse for a range across chapters.
 */
public class Bookmark {
    private final String bookCollection;
    private final String bookId;
    private int chapter;
    private String verses = "";
    private int endChapter;
    private int endVerse;

    public Bookmark(String collectionId, String bookId, int chapter) {
        this.bookCollection = StringUtils.emptyIfNull(collectionId);
        this.bookId = StringUtils.emptyIfNull(bookId);
        this.chapter = chapter;
    }

    /**
     * Reads the form of getKey(), e.g. "C01|MAT|5|3-4", or of getReference(), e.g. "MAT 5:3-4",
     * which names no collection; a range of pages, e.g. "C01|JHN|2-3", gives the end page.
     */
    public Bookmark(String key) {
        // Text without '|' is a reference: "MAT 5:3-4" becomes "|MAT|5|3-4", with an empty
        // collection. Only the first space and the first colon are replaced.
        List<String> parts = StringUtils.split(key.indexOf('|') < 0 ? "|" + key.replaceFirst(" ", "|").replaceFirst(":", "|") : key, '|');
        this.bookCollection = parts.get(0);
        // Missing parts give "" and 0.
        this.bookId = (parts.size() > 1 ? parts.get(1) : "");
        this.chapter = (parts.size() > 2 ? StringUtils.toInt(parts.get(2)) : 0);
        // "2-3" gives chapter 2 and end chapter 3; the end verse is not read and stays 0.
        this.endChapter = (parts.size() > 2 ? StringUtils.toSecondInt(parts.get(2)) : 0);
        if (parts.size() > 3) {
            // Parts after the fourth are not read.
            this.verses = parts.get(3);
        }
    }

    public boolean hasBookCollection() {
        return StringUtils.isNotEmpty(bookCollection);
    }

    public String getBookCollection() {
        return bookCollection;
    }

    public boolean hasBook() {
        return StringUtils.isNotEmpty(bookId);
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    /**
     * The chapter is the page number of the book's chapter (e.g. 5 for MAT 5).
     */
    public void setPageNumber(int pageNumber) {
        this.chapter = pageNumber;
    }

    public boolean hasVerses() {
        return StringUtils.isNotEmpty(verses);
    }

    public String getVerses() {
        return verses;
    }

    public void setVerses(String verses) {
        // Verses are never null, so hasVerses only checks for empty.
        this.verses = StringUtils.emptyIfNull(verses);
    }

    public boolean hasEndChapter() {
        // 0 means no range across chapters.
        return endChapter > 0;
    }

    public int getEndChapter() {
        return endChapter;
    }

    public int getEndVerse() {
        return endVerse;
    }

    public void setEnd(int endChapter, int endVerse) {
        this.endChapter = endChapter;
        this.endVerse = endVerse;
    }

    /**
     * The reference as text, e.g. "MAT 5:3-4", or "MAT 5" without verses.
     */
    public String getReference() {
        // Leaves out the collection and the end chapter and verse.
        String reference = bookId + " " + chapter;
        return hasVerses() ? reference + ":" + verses : reference;
    }

    /**
     * Ties the reference to an element of its page: a verse's element gives the verse, e.g. "v3".
     */
    public void setElementId(String elementId) {
        if (StringUtils.isVerseId(elementId)) {
            // The leading "v" is cut after normalizing, e.g. "v3" gives "3"; an id that is not a
            // verse leaves the verses as they were.
            setVerses(StringUtils.normalizeVerse(elementId).substring(1));
        }
    }

    public boolean isShareable() {
        return hasBook();
    }

    public String getKey() {
        // E.g. "C01|MAT|5|3-4". The end chapter and verse are not written, so a Bookmark read back
        // from the key has no range.
        String key = bookCollection + "|" + bookId + "|" + chapter;
        return hasVerses() ? key + "|" + verses : key;
    }

    /**
     * The verses as a time range of the chapter's recording: one label, or "start-end".
     */
    public String getTimeRange() {
        return verses;
    }
}
