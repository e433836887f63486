package app.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import assistant.ShareChannel;
import audio.RepeatModeCode;
import config.AppState;
import config.PaneState;
import config.TabList;
import layout.LayoutMode;
import notes.Note;
import notes.NoteType;
import org.sil.app.lib.common.ai.Messages;
import settings.SettingItem;
import settings.SettingsPage;

@RunWith(RobolectricTestRunner.class)
public class ReadingSessionTest {
    private ReadingSession session;
    private AppState state;
    private Book goodNews;
    private Chapter matthew;

    @Before
    public void setUp() {
        // The session comes from the application object rather than being built here, so it
        // already holds the books and configuration loaded at start-up.
        session = ((app.AppContext) RuntimeEnvironment.getApplication()).getReadingSession();
        state = session.getAppState();
        goodNews = session.findBookByKey("C01");
        matthew = goodNews.getChapter("MAT");
    }

    /**
     * Maps books to their ids and keeps null entries as null, so lists with gaps still compare
     * position by position.
     */
    private List<String> ids(List books) {
        List<String> ids = new ArrayList<>();
        for (Object book : books) {
            ids.add(book == null ? null : ((Book) book).getId());
        }
        return ids;
    }

    /**
     * Writes each token's marker in brackets; a paragraph, a verse and a token with an empty
     * marker give "[p][v][]".
     */
    private String markers(TokenRun run) {
        StringBuilder sb = new StringBuilder();
        for (Token token : run) {
            sb.append('[').append(token.getMarker()).append(']');
        }
        return sb.toString();
    }

    @Test
    public void booksLoadWithCodesAndAreFoundByIdNameAndAbbreviation() {
        // getConfig hands back the same AppState object as getAppState.
        assertSame(state, session.getConfig());
        assertEquals(Arrays.asList("C01", "C02", "ARB"), ids(session.getBooks()));
        // Key and code lookups ignore case, so "arb" finds ARB and "c02" finds C02.
        Book arabic = session.findBookByKey("arb");
        assertSame(arabic, session.findBookContaining("AR"));
        assertSame(goodNews, session.findBookContaining("Good News"));
        // findBookContaining matches whole values only: "AR" and "Good News" find books, but
        // "Good", part of a name, finds none.
        assertNull(session.findBookContaining("Good"));
        assertEquals("Stories", session.findBookByCode("c02").getNames().getDefault());
        assertEquals("Mark", session.findChapter("C01", "MRK").getName());
        // findMatchingBook returns the book holding a chapter with the given id, here MRK in C01.
        assertSame(goodNews, session.findMatchingBook("MRK"));
        assertSame(arabic.getChapter("MAT"), session.findChapterForReference(new Bookmark("ARB", "MAT", 1)));
        // An empty book id in the reference resolves to C01's MAT chapter, not ARB's.
        assertSame(matthew, session.findChapterForReference(new Bookmark("", "MAT", 1)));

        // The notes chapter linked to Matthew is credited to C01, and giving it as the override
        // chapter makes getOverrideChapter return Matthew itself.
        Chapter notes = goodNews.getLinkedChapters(matthew).get(0);
        assertSame(goodNews, session.findBookForChapter(notes));
        session.setOverrideChapter(notes);
        assertSame(matthew, session.getOverrideChapter());
    }

    @Test
    public void bookCodesSkipCodesInUse() {
        // A separate session for the SAB context, built outside the application so its books are
        // only those added here.
        ReadingSession fresh = new ReadingSession(app.builder.AppContext.SAB);
        fresh.addBook("books/");
        fresh.addBook("books/C01");
        // The first book, added with no code in its path, is given C02 because the second book
        // already uses C01.
        fresh.assignBookCodes();
        assertEquals(Arrays.asList("C02", "C01"), ids(fresh.getBooks()));
        assertEquals("C02", fresh.findBookByKey("c02").getId());
    }

    @Test
    public void pagesStepAcrossChaptersAndHideEmptyPages() {
        // Matthew has three verse pages; while empty chapters are hidden, page 2 is skipped, so
        // next from page 1 is page 3 and countVerses gives 2.
        AudioSettings page1 = matthew.getVerse(1);
        AudioSettings page3 = matthew.getVerse(3);
        Chapter mark = goodNews.getChapter("MRK");

        assertSame(page3, session.getNextLocation(goodNews, matthew, page1).getPage());
        // Past Matthew's last shown page, the next location crosses into Mark's first page; past
        // Mark's page 2 there is nothing, so null.
        BookPageSelection next = session.getNextLocation(goodNews, matthew, page3);
        assertSame(mark, next.getChapter());
        assertSame(mark.getVerse(1), next.getPage());
        assertNull(session.getNextLocation(goodNews, mark, mark.getVerse(2)));
        BookPageSelection previous = session.getPreviousLocation(goodNews, mark, mark.getVerse(1));
        assertSame(page3, previous.getPage());
        // The chapter introduction comes before page 1, and nothing comes before the introduction.
        assertSame(matthew.getIntroduction(), session.getPreviousLocation(goodNews, matthew, page1).getPage());
        assertNull(session.getPreviousLocation(goodNews, matthew, matthew.getIntroduction()));
        assertTrue(session.isLastVerse(matthew, page3));
        assertFalse(session.isLastVerse(matthew, page1));
        assertEquals(2, session.countVerses(matthew));

        // With the feature off and the chapter's verses loaded again, all three pages count and
        // next from page 1 lands on page 2.
        state.getFeatures().putString("hide-empty-chapters", "false");
        session.loadChapterVerses(matthew);
        assertEquals(3, session.countVerses(matthew));
        assertSame(matthew.getVerse(2), session.getNextLocation(goodNews, matthew, page1).getPage());
    }

    @Test
    public void paneLayoutsChooseBooksAndLayout() {
        // At start the single-pane layout shows C01 alone.
        assertEquals(Arrays.asList("C01"), ids(session.getTabs()));
        assertEquals(LayoutMode.SINGLE_PANE, session.getLayoutMode());

        // openBookSinglePane replaces the one tab with the chosen book.
        session.openBookSinglePane(session.findBookByKey("ARB"));
        assertEquals(Arrays.asList("ARB"), ids(session.getTabs()));

        // reloadPaneState picks up the mode set on AppState; in two-pane mode the tabs are C01 and
        // C02, and the second book sits in pane index 1.
        state.setLayoutMode(LayoutMode.TWO_PANE);
        session.reloadPaneState();
        assertEquals(Arrays.asList("C01", "C02"), ids(session.getTabs()));
        assertEquals(LayoutMode.TWO_PANE, session.getLayoutMode());
        assertEquals(1, session.getBookPaneIndex(session.getSecondBook()));
        // getLayoutBooksForTab takes a layout and a tab index; for two-pane tab 1 it pairs C01
        // with ARB.
        assertEquals(Arrays.asList("C01", "ARB"), ids(session.getLayoutBooksForTab(LayoutMode.TWO_PANE, 1)));

        // Book ids added to the verse-by-verse pane state set the tab order once that mode is
        // loaded.
        PaneState verseByVerse = state.getPaneStates().getPaneState(LayoutMode.VERSE_BY_VERSE);
        verseByVerse.getEntries().addBookId("ARB");
        verseByVerse.getEntries().addBookId("C01");
        state.setLayoutMode(LayoutMode.VERSE_BY_VERSE);
        session.reloadPaneState();
        assertEquals(Arrays.asList("ARB", "C01"), ids(session.getTabs()));
        // The Arabic book has no verse-by-verse layout, so the session falls back to single pane.
        assertEquals(LayoutMode.SINGLE_PANE, session.getLayoutMode());
    }

    @Test
    public void referencesFormatShareAndExpand() {
        // Chapter 5 with verses "3" formats as "Matthew 5:3"; the share link carries book,
        // chapter, chapter number and verses.
        Bookmark reference = new Bookmark("C01", "MAT", 5);
        reference.setVerses("3");
        assertEquals("Matthew 5:3", session.formatReference(goodNews, reference));
        assertEquals("https://read.example.org/open?ref=C01/MAT/5/3", session.getShareLink(reference));
        // Without a chapter id the share link is an empty string.
        assertEquals("", session.getShareLink(new Bookmark("C01", "", 5)));
        // An end of chapter 6 verse 2 adds a range: formatReference writes the dash as an HTML
        // entity, and formatReferenceText with false writes the character itself.
        reference.setEnd(6, 2);
        assertEquals("Matthew 5:3&#8212;6:2", session.formatReference(goodNews, reference));
        assertEquals("Matthew 5:3\u20146:2", session.formatReferenceText(goodNews, reference, false));
        // Chapter number 0 formats as the chapter's introduction.
        assertEquals("Matthew Introduction", session.formatReference(goodNews, new Bookmark("C01", "MAT", 0)));

        // The ARB book formats the same kind of reference its own way; the expected text is
        // written as escapes.
        Bookmark arabic = new Bookmark("ARB", "MAT", 5);
        arabic.setVerses("3-4");
        assertEquals(" \u0645\u062a\u0649 \u0665\u200f:\u0663\u200f-\u0664",
                session.formatReference(session.findBookByKey("ARB"), arabic));

        assertEquals("Text \u00a9 Bible Society\n\nAudio \u00a9 Voice Studio", session.expandCopyright("copyright-all"));
        assertEquals("Audio \u00a9 Voice Studio", session.expandCopyright("copyright-audio:C01"));
        assertEquals("", session.expandCopyright("copyright-images"));
        assertEquals("app-name", session.expandCopyright("app-name"));

        // getVerseRange cuts the tokens of the given first to last verse out of a page's text.
        AudioSettings page1 = matthew.getVerse(1);
        assertEquals("[p][v][]", markers(session.getVerseRange(page1, 1, 1)));
        // The q1 marker before verse 3 closes verse 2's range and also opens verse 3's.
        assertEquals("[v][][q1]", markers(session.getVerseRange(page1, 2, 2)));
        TokenRun poetry = session.getVerseRange(page1, 3, 3);
        assertEquals("[q1][v][wj][]", markers(poetry));
        // Index 2 of the verse 3 run is the wj token, which keeps its words and counts as a
        // character style.
        assertEquals("Blessed are the poor", poetry.get(2).getText());
        assertTrue(poetry.get(2).isCharacterStyle());
        // A verse numbered 12a is taken as verse 12, and the range stops before verse 13.
        assertEquals("[p][v][]", markers(session.getVerseRange(new AudioSettings(1, "\\p \\v 12a One. \\v 13 Two."), 12, 12)));
    }

    @Test
    public void tabsForLinkedChaptersAndAssistantWithTabIndexPerPane() {
        // For Matthew, buildTabs gives three tabs: the main book, the linked NOTES chapter and the
        // assistant.
        TabList tabs = session.buildTabs(goodNews, matthew);
        session.setTabList(tabs);
        assertEquals(3, tabs.size());
        assertEquals("C01 MAIN", tabs.get(0).getId() + " " + session.getTab(0).getRole());
        assertEquals("NOTES OTHER", tabs.get(1).getId() + " " + tabs.get(1).getRole());
        assertEquals("assistant ASSISTANT", tabs.get(2).getId() + " " + tabs.get(2).getRole());
        // An index past the last tab returns null.
        assertNull(session.getTab(3));
        Book stories = session.findBookByKey("C02");
        // For C02's LOST chapter buildTabs returns null.
        assertNull(session.buildTabs(stories, stories.getChapter("LOST")));

        // The tab index is kept per pane: setting pane 0 to tab 1 writes user setting tab-index0
        // and leaves pane 1 at 0.
        session.setOverrideChapter(matthew);
        session.setCurrentVerse(matthew.getVerse(3));
        session.setTabIndex(0, 1);
        assertEquals(1, state.getUserSettings().getInt("tab-index0"));
        assertEquals(0, session.getTabIndex(1));
        // With tab 1 chosen, the current location moves to the NOTES chapter and keeps page 3.
        BookPageSelection location = session.getCurrentLocation();
        assertEquals("NOTES", location.getChapter().getCollectionId());
        assertEquals(3, location.getPage().getNumber());

        // A linked chapter whose collection has no configured tab still gets its place.
        state.getTabList().remove(state.getTabList().findTab("NOTES"));
        // Rebuilding after the NOTES tab config is removed still puts the notes tab second and the
        // assistant third.
        tabs = session.buildTabs(goodNews, matthew);
        assertEquals("NOTES OTHER", tabs.get(1).getId() + " " + tabs.get(1).getRole());
        assertEquals("assistant", tabs.get(2).getId());
    }

    @Test
    public void repeatModeAndContinuingAudioFollowTheSettings() {
        Chapter mark = goodNews.getChapter("MRK");
        session.setOverrideChapter(matthew);
        session.setCurrentVerse(matthew.getVerse(1));
        // No repeat mode chosen: nothing is worked out.
        assertEquals(RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE, state.getRepeatMode());

        // Once a repeat mode is set, each setCurrentVerse works the mode out again: on page 3, the
        // page's last, playback stops at its end; on page 1 it continues to the next page.
        state.getUserSettings().putString("repeat-mode", "continue");
        session.setCurrentVerse(matthew.getVerse(3));
        assertEquals(RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE, state.getRepeatMode());
        session.setCurrentVerse(matthew.getVerse(1));
        assertEquals(RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, state.getRepeatMode());
        // The stop setting gives the same results as continue for these two pages.
        state.getUserSettings().putString("repeat-mode", "stop");
        session.setCurrentVerse(matthew.getVerse(3));
        assertEquals(RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE, state.getRepeatMode());
        session.setCurrentVerse(matthew.getVerse(1));
        assertEquals(RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, state.getRepeatMode());
        // A chosen repeat of the selection is kept.
        state.getUserSettings().putString("repeat-mode", "selection");
        state.setRepeatMode(RepeatModeCode.REPEAT_SELECTION);
        session.setCurrentVerse(matthew.getVerse(3));
        assertEquals(RepeatModeCode.REPEAT_SELECTION, state.getRepeatMode());

        // With audio-goto-next-book on, Matthew's last page continues, since Matthew has Mark
        // after it; Mark, after which there is no next location, stops.
        state.getFeatures().putString("audio-goto-next-book", "true");
        assertEquals(RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, session.getRepeatMode(matthew, matthew.getVerse(3)));
        assertTrue(session.isGotoNextChapter(matthew));
        assertFalse(session.isGotoNextChapter(mark));
        assertEquals(RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE, session.getRepeatMode(mark, mark.getVerse(1)));
    }

    @Test
    public void settingsNotificationsCapabilitiesConcordanceAndStudyNotes() {
        // buildSettings adds items to the page in display order; these are the keys of the rows
        // shown in the settings dialog.
        SettingsPage page = new SettingsPage();
        session.buildSettings(page);
        List<String> keys = new ArrayList<>();
        for (SettingItem item : page.getItems()) {
            keys.add(item.getKey());
        }
        assertEquals(Arrays.asList("verse-numbers", "show-border", "red-letters", "audio-speed", "verse-of-the-day",
                "verse-of-the-day-book-collection", "daily-reminder"), keys);
        // The book choice for the verse of the day defaults to C01 and offers every book id.
        SettingItem books = page.find("verse-of-the-day-book-collection");
        assertEquals("C01", books.getDefaultValue());
        assertEquals(Arrays.asList("C01", "C02", "ARB"), Arrays.asList(books.getEntryValues()));

        // Notification reasons come back in a fixed order.
        assertEquals(Arrays.asList("To send you a verse each day", "To pass on news from the publisher"),
                session.getNotificationReasons());

        // The requirements map is compared through its toString, so its names, numbers and order
        // are all fixed.
        assertEquals("{Bloom Player=21, FFmpeg=16, WebM Audio=16}", session.getCapabilities().getRequirements().toString());

        // Building the concordance twice still gives 41 entries, so a second build adds no
        // duplicates.
        session.buildConcordance();
        session.buildConcordance();
        assertEquals(41, state.getConcordance().size());
        assertEquals("ARB-2", state.getConcordance().getEntry("beginning").getValue("ARB"));

        // updateStudyNotes copies the session's study notes onto the book's links by chapter;
        // clearing the list and updating again leaves none, so the links follow the current list.
        session.getStudyNotes().add(new Note(NoteType.STUDY_NOTES, "MAT", "Matthew wrote for Jewish readers."));
        session.updateStudyNotes();
        assertEquals(1, goodNews.getStudyNoteLinks().getNotes("MAT").size());
        session.getStudyNotes().clear();
        session.updateStudyNotes();
        assertEquals(0, goodNews.getStudyNoteLinks().getNotes("MAT").size());
    }

    @Test
    public void assistantPromptsComeFromTheTemplate() {
        // buildMessages fills the first share channel's template: a system message, then the
        // prompt with the formatted reference.
        ShareChannel channel = session.getShareSettings().getChannels().get(0);
        Bookmark reference = new Bookmark("C01", "MAT", 5);
        reference.setVerses("3");
        Messages messages = session.buildMessages(channel, reference);
        assertEquals(2, messages.size());
        assertEquals("system", messages.getRole(0));
        assertEquals("You help readers study the Bible.", messages.getContent(0));
        assertEquals("Explain Matthew 5:3 from the Greek text.", messages.getContent(1));

        // With an assistant id set and no reference given, the summary prompt names Matthew 3 from
        // the current chapter and page, in a single message.
        session.getShareSettings().getAssistant().setAssistantId("asst-1");
        session.setOverrideChapter(matthew);
        session.setCurrentVerse(matthew.getVerse(3));
        messages = session.buildPromptMessages(channel, null, "summary");
        assertEquals(1, messages.size());
        assertEquals("Summarise Matthew 3.", messages.getContent(0));
    }
}
