package app.reading;

import colors.IndexedItem;
import config.Preferences;
import content.ContentItem;
import core.ContentListener;
import core.ContentPosition;
import core.MetadataMap;
import core.NamedItemList;
import core.ResultCode;
import layout.LayoutMode;
import notes.StudyNoteLinks;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A book collection: its main chapters, the secondary chapters linked to them, names, metadata
 * and settings. Its id is the last part of its path ("books/KJV" gives "KJV"); a book whose path
 * ends in "/" has none until one is set.
 */
public class Book {
    /**
     * Compared with the lower-cased extension, so "Song.MP3" counts as audio.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "webm", "ogg", "m4a");

    private String id;
    private final Preferences preferences = new Preferences();
    private final MetadataMap metadata = new MetadataMap();
    private final NamedItemList names = new NamedItemList();
    private final NamedItemList abbreviations = new NamedItemList();
    private final ChapterCollection chapters = new ChapterCollection();
    private final ChapterCollection linkedChapters = new ChapterCollection();
    private final StudyNoteLinks studyNoteLinks = new StudyNoteLinks();
    private Chapter currentChapter;

    public Book(String path, Preferences bookSettings) {
        // Never null after construction, though setId can still set null.
        this.id = StringUtils.emptyIfNull(StringUtils.getFileName(path));
        preferences.putAll(bookSettings);
    }

    public String getId() {
        return id;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * The book's search feature: on when the book names its search options ("search-options"),
     * whose id it carries.
     */
    public IndexedItem getFeatureSettings() {
        // The feature carries the id either way; it is enabled only when the id is not empty.
        String id = preferences.getString("search-options");
        IndexedItem feature = new IndexedItem(id);
        feature.setEnabled(StringUtils.isNotEmpty(id));
        return feature;
    }

    public MetadataMap getMetadata() {
        return metadata;
    }

    public String getName() {
        return names.getDefault();
    }

    public NamedItemList getNames() {
        return names;
    }

    public NamedItemList getAbbreviations() {
        return abbreviations;
    }

    public StudyNoteLinks getStudyNoteLinks() {
        return studyNoteLinks;
    }

    public void addChapter(Chapter chapter) {
        chapters.add(chapter);
    }

    public void addLinkedChapter(Chapter chapter) {
        // Marked secondary before it joins the linked chapters.
        chapter.setSecondary(true);
        linkedChapters.add(chapter);
    }

    public ChapterCollection getChapters() {
        return chapters;
    }

    /**
     * Searches only the main chapters; the first with the id wins.
     */
    public Chapter getChapter(String chapterId) {
        for (Chapter chapter : chapters) {
            if (chapter.getId().equals(chapterId)) {
                return chapter;
            }
        }
        return null;
    }

    public boolean containsChapterId(String chapterId) {
        return getChapter(chapterId) != null;
    }

    public boolean containsChapter(Chapter chapter) {
        return chapters.contains(chapter) || linkedChapters.contains(chapter);
    }

    /**
     * The chapter being read, the first one until another is chosen.
     */
    public Chapter getCurrentChapter() {
        // Falls back to the first main chapter; stays null for a book with no chapters.
        if (currentChapter == null && !chapters.isEmpty()) {
            currentChapter = chapters.get(0);
        }
        return currentChapter;
    }

    public void setCurrentChapter(Chapter chapter) {
        currentChapter = chapter;
    }

    public Chapter getNextChapter(Chapter chapter) {
        int index = chapters.indexOf(chapter);
        // Null for the last chapter and for any chapter not among the main ones, such as a linked
        // chapter.
        return (index >= 0 && index < chapters.size() - 1 ? chapters.get(index + 1) : null);
    }

    public Chapter getPreviousChapter(Chapter chapter) {
        int index = chapters.indexOf(chapter);
        // Index 0 and -1 (not a main chapter) both give null.
        return (index > 0 ? chapters.get(index - 1) : null);
    }

    /**
     * The secondary chapters with the main chapter's id, in the order added; null if none.
     */
    public ChapterCollection getLinkedChapters(Chapter chapter) {
        ChapterCollection result = new ChapterCollection();
        for (Chapter linked : linkedChapters) {
            // Matched by id; the chapter itself is left out when it is a linked one.
            if (linked.getId().equals(chapter.getId()) && linked != chapter) {
                result.add(linked);
            }
        }
        // Null rather than an empty collection, so callers must check for null.
        return result.isEmpty() ? null : result;
    }

    /**
     * The main chapter a secondary chapter of this book is linked to.
     */
    public Chapter findOverride(Chapter chapter) {
        // Null for a main chapter, and for a linked chapter whose id no main chapter has.
        return linkedChapters.contains(chapter) ? getChapter(chapter.getId()) : null;
    }

    /**
     * The main chapter's page for a page of this book: the page itself, or for a page of a
     * secondary chapter the main chapter's page of the same number.
     */
    public AudioSettings findVerse(AudioSettings verse) {
        for (Chapter chapter : chapters) {
            if (chapter.getVerses().contains(verse) || verse == chapter.getIntroduction()) {
                return verse;
            }
        }
        for (Chapter linked : linkedChapters) {
            Chapter main = getChapter(linked.getId());
            // A linked chapter whose id no main chapter has is skipped, so its pages give null.
            if (main != null && (linked.getVerses().contains(verse) || verse == linked.getIntroduction())) {
                return verse.isIntro() ? main.getIntroduction() : main.getVerse(verse.getNumber());
            }
        }
        return null;
    }

    private List<Chapter> getAllChapters() {
        // A new list on each call: main chapters first, then linked ones.
        List<Chapter> all = new ArrayList<>(chapters);
        all.addAll(linkedChapters);
        return all;
    }

    /**
     * Reports every resource of every chapter, main chapters first, until the listener stops.
     */
    public ResultCode processContent(ContentListener listener, ContentPosition lastReference) {
        for (Chapter chapter : getAllChapters()) {
            for (ContentItem item : chapter.getResources()) {
                ResultCode result = listener.onItem(item, lastReference);
                // Any result other than CONTINUE stops the walk and is passed back.
                if (result != ResultCode.CONTINUE) {
                    return result;
                }
            }
        }
        return ResultCode.CONTINUE;
    }

    public boolean hasMedia() {
        for (Chapter chapter : getAllChapters()) {
            if (chapter.hasResources()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAudio() {
        for (Chapter chapter : getAllChapters()) {
            for (ContentItem item : chapter.getResources()) {
                if (AUDIO_EXTENSIONS.contains(StringUtils.getFileExtension(item.getPath()).toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasGlossary() {
        // Only main chapters are checked.
        for (Chapter chapter : chapters) {
            if (chapter.isGlossary()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFlag() {
        return StringUtils.isNotEmpty(preferences.getString("flag"));
    }

    public boolean supportsLayout(LayoutMode layout) {
        return preferences.getBoolean("bc-layout-allow-" + layout.getCode());
    }

    public boolean isRightToLeft() {
        // Case does not matter ("rtl" counts); a missing setting gives false.
        return "RTL".equalsIgnoreCase(preferences.getString("text-direction"));
    }

    /**
     * Writes the digits 0-9 with the ten characters of the "numerals" setting, the chapter's own
     * if it has one, else the book's; unchanged when neither is set.
     */
    public String formatNumber(Chapter chapter, String number) {
        String numerals = preferences.getString("numerals");
        // A chapter that has the key wins even with an empty value, which then leaves the digits
        // unchanged rather than using the book's.
        if (chapter != null && chapter.getPreferences().contains("numerals")) {
            numerals = chapter.getPreferences().getString("numerals");
        }
        // One character per digit: '7' is replaced by numerals.charAt(7). Length counts UTF-16
        // chars, so digits outside the BMP fail this check.
        if (StringUtils.isEmpty(numerals) || numerals.length() != 10) {
            return number;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : number.toCharArray()) {
            // Other characters stay, e.g. the ":" in "3:16".
            sb.append(c >= '0' && c <= '9' ? numerals.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * The distinct words of the main chapters' pages, lower-cased, in order of first use.
     */
    public List getConcordanceWords() {
        // Keeps first-use order and drops repeats.
        Set<String> words = new LinkedHashSet<>();
        for (Chapter chapter : chapters) {
            for (AudioSettings page : (List<AudioSettings>) chapter.getVerses()) {
                for (Token token : page.getTokens()) {
                    // Verse-number tokens are skipped so that numbers are not taken as words.
                    if (!token.getMarker().equals("v")) {
                        // Splits on anything but letters, marks and apostrophes: "don't" stays one
                        // word, "well-known" gives two. A leading separator yields an empty first
                        // part, hence the check below.
                        for (String word : token.getText().toLowerCase().split("[^\\p{L}\\p{M}']+")) {
                            if (!word.isEmpty()) {
                                words.add(word);
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<>(words);
    }
}
