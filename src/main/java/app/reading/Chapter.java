package app.reading;

import config.Preferences;
import content.ContentList;
import content.SourceType;
import quiz.Quiz;
import rules.ConditionRule;
import rules.RuleType;
import util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A chapter (a Bible book, e.g. "MAT", or another text) of a book collection, with its pages.
 * A secondary chapter belongs to another collection and is shown linked to the main chapter of
 * the same id. The chapter setting "type" marks "interactive", "glossary" and "songs" chapters.
 */
public class Chapter {
    private final String id;
    private final String collectionId;
    private boolean secondary;
    private String name = "";
    /**
     * getTitle always returns this empty value; only headings and name are filled in after
     * construction.
     */
    private final String title = "";
    private final List<String> headings = new ArrayList<>();
    private final Preferences preferences = new Preferences();
    private final List<AudioSettings> verses = new ArrayList<>();
    private AudioSettings introduction;
    /**
     * Null until a page list is set; isLoaded and getPageList read null as not yet picked.
     */
    private List verseList;
    private final ContentList resources = new ContentList();
    /**
     * Starts as a NONE rule, so getCondition returns null only after setCondition(null).
     */
    private ConditionRule condition = new ConditionRule(RuleType.NONE, "");
    private Quiz quiz;
    private final List<Segment> segments = new ArrayList<>();
    /**
     * A set, so linking a second source of the same kind records nothing new.
     */
    private final Set<SourceType> sourceTypes = EnumSet.noneOf(SourceType.class);

    public Chapter(String id, String collectionId) {
        this.id = id;
        this.collectionId = collectionId;
    }

    public String getId() {
        return id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public boolean isSecondary() {
        return secondary;
    }

    void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The chapter setting "short-name", e.g. "Matt"; null when the chapter has none.
     */
    public String getShortName() {
        return preferences.getString("short-name");
    }

    public String getTitle() {
        return title;
    }

    public List<String> getHeadings() {
        return headings;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    private boolean isType(String type) {
        // Calling equals on the literal keeps a missing "type" setting from throwing; such a
        // chapter matches no type.
        return type.equals(preferences.getString("type"));
    }

    public boolean isInteractive() {
        return isType("interactive");
    }

    public boolean isGlossary() {
        return isType("glossary");
    }

    public boolean isSongBook() {
        return isType("songs");
    }

    /**
     * A book made in Bloom, shown by the Bloom Player from the chapter's folder in the assets.
     */
    public boolean isBloomPlayerChapter() {
        return isType("bloom-player");
    }

    /**
     * The static checks accept null and answer false for it.
     */
    public static boolean isBloomBook(Chapter chapter) {
        return chapter != null && chapter.isBloomPlayerChapter();
    }

    /**
     * The file of a Bloom book's chapter in its folder, "index.htm" unless set.
     */
    public String getFileName() {
        return preferences.getStringOrDefault("file", "index.htm");
    }

    /**
     * A chapter of picture pages shown on black.
     */
    public static boolean hasDarkBackground(Chapter chapter) {
        return chapter != null && chapter.getPreferences().getBoolean("dark-background");
    }

    public boolean hasTopMargin() {
        return preferences.getBoolean("image-top-margin");
    }

    public boolean hasCoverImage() {
        return StringUtils.isNotEmpty(getCoverImage());
    }

    public String getCoverImage() {
        return preferences.getString("cover-image");
    }

    public boolean isNonBiblical() {
        // Ids are matched without case against the Bible book codes; any other id, null included,
        // is non-biblical.
        return !LanguageUtils.isBibleBook(id);
    }

    /**
     * Page 0 is the introduction; other pages are added in order.
     */
    public void addPage(AudioSettings page) {
        // Every page points back to this chapter, the introduction too. A second introduction
        // replaces the first, which is then dropped.
        page.setChapter(this);
        if (page.isIntro()) {
            introduction = page;
        } else {
            verses.add(page);
        }
    }

    public List getVerses() {
        return verses;
    }

    /**
     * A new list on each call, in page order; the introduction is never in it.
     */
    public List getNonEmptyVerses() {
        List result = new ArrayList();
        for (AudioSettings verse : verses) {
            if (!verse.isEmpty()) {
                result.add(verse);
            }
        }
        return result;
    }

    /**
     * True once the page list has been picked (see ReadingSession.loadChapterVerses).
     */
    public boolean isLoaded() {
        return verseList != null;
    }

    public List getVerseList() {
        return verseList;
    }

    public void setVerseList(List verseList) {
        this.verseList = verseList;
    }

    /**
     * Drops the cached page list, so it is built again on next use.
     */
    public void refresh() {
        verseList = null;
    }

    private List getPageList() {
        // Falls back to all pages in order, so after refresh the first and last pages come from
        // verses.
        return verseList != null ? verseList : verses;
    }

    public AudioSettings getFirstVerse() {
        List pages = getPageList();
        // An empty list gives null rather than an out-of-range exception.
        return pages.isEmpty() ? null : (AudioSettings) pages.get(0);
    }

    public AudioSettings getLastVerse() {
        List pages = getPageList();
        return pages.isEmpty() ? null : (AudioSettings) pages.get(pages.size() - 1);
    }

    /**
     * Looks only in verses, not in the picked list or the introduction; with repeated numbers the
     * first page wins.
     */
    public AudioSettings getVerse(int number) {
        for (AudioSettings verse : verses) {
            if (verse.getNumber() == number) {
                return verse;
            }
        }
        return null;
    }

    /**
     * Unlike getFirstVerse, this ignores the picked page list.
     */
    public AudioSettings getDefaultVerse() {
        return verses.isEmpty() ? null : verses.get(0);
    }

    public boolean hasIntroPage() {
        return introduction != null;
    }

    public AudioSettings getIntroduction() {
        return introduction;
    }

    public boolean hasResources() {
        return !resources.isEmpty();
    }

    public ContentList getResources() {
        return resources;
    }

    /**
     * The file names of the chapter's own resources.
     */
    public List<String> getResourceFiles() {
        List<String> files = new ArrayList<>();
        for (content.ContentItem item : resources) {
            files.add(item.getFileName());
        }
        return files;
    }

    public ConditionRule getCondition() {
        return condition;
    }

    public void setCondition(ConditionRule condition) {
        this.condition = condition;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    public boolean isQuiz() {
        return quiz != null;
    }

    public static boolean isQuizChapter(Chapter chapter) {
        return chapter != null && chapter.isQuiz();
    }

    public void addSegment(Segment segment) {
        segments.add(segment);
    }

    /**
     * The media of the page, matched by page number; null when the page has none.
     */
    public Segment findSegment(AudioSettings page) {
        for (Segment segment : segments) {
            // A null page matches no segment; among segments of the same number the first added
            // wins.
            if (page != null && segment.getNumber() == page.getNumber()) {
                return segment;
            }
        }
        return null;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public Segment getSegment(int number) {
        for (Segment segment : segments) {
            if (segment.getNumber() == number) {
                return segment;
            }
        }
        return null;
    }

    /**
     * True when the chapter's recordings have timed ranges.
     */
    public static boolean hasAudioTimings(Chapter chapter) {
        // A null chapter, or segments that all have empty tracks, gives false.
        if (chapter != null) {
            for (Segment segment : chapter.getSegments()) {
                if (!segment.getTrack().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The recording of the page, or null.
     */
    public PageAudio getAudio(AudioSettings page) {
        // The page must not be null. A new PageAudio is made on each call.
        Segment segment = getSegment(page.getNumber());
        return segment != null ? new PageAudio(this, segment) : null;
    }

    /**
     * True when the chapter has recordings.
     */
    public boolean hasAudioSupport() {
        return !segments.isEmpty();
    }

    /**
     * The kinds of media source the recordings come from, as the sources are linked.
     */
    public void addSourceType(SourceType type) {
        sourceTypes.add(type);
    }

    public boolean hasSourceType(SourceType type) {
        return sourceTypes.contains(type);
    }

    public static boolean hasSingleSegment(Chapter chapter) {
        // Unlike the other static checks, the chapter must not be null here.
        return chapter.getSegments().size() == 1;
    }
}
