/*
 * Holds the state of one reading session over a list of books: which books fill the panes, the
 * chapter and verse being read, tabs of linked chapters, audio repeat behaviour, settings pages,
 * prompts for the assistant and a reading plan's saved progress. The books are kept in load order
 * with an index by upper-cased id, and most lookups go through findBookByKey. The first entry of
 * the pane list is the current book, and the override chapter plus the current verse give the
 * location each pane shows, mapped through the pane's tab index. Pane state is applied from
 * AppState, after which every chapter's verse state is refreshed. reset() runs from the
 * constructor and empties all of this state, so a session can be reloaded in place.
 */
package app.reading;

import android.os.Build;

import assistant.ShareChannel;
import assistant.ShareSettings;
import audio.AudioPlayer;
import audio.RepeatModeCode;
import app.builder.AppContext;
import app.builder.BaseSession;
import bookmarks.Bookmarks;
import colors.Concordance;
import colors.ConcordanceEntry;
import colors.IndexedItem;
import config.AppState;
import config.DisplayMode;
import config.Formatter;
import config.PaneEntry;
import config.PaneState;
import config.Tab;
import config.TabList;
import config.TabRole;
import content.ContentItem;
import content.MediaSource;
import core.ContentListener;
import core.ContentPosition;
import core.MetadataMap;
import core.NamedItem;
import core.PassageState;
import config.Preferences;
import core.ResultCode;
import layout.LayoutMode;
import links.LinkConfig;
import links.LinkDomain;
import links.LinkKey;
import markup.BlockType;
import markup.MarkupType;
import notes.NoteStore;
import notes.NoteType;
import notifications.Notifications;
import rules.ConditionRule;
import selection.Annotations;
import selection.Selection;
import settings.SettingItem;
import settings.SettingType;
import settings.SettingsPage;
import util.Capabilities;
import util.CapabilitiesBuilder;
import util.StringUtils;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sil.app.lib.common.ai.Messages;
import plans.PlanItem;
import plans.PlanProgress;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class ReadingSession extends BaseSession {
  
  private final AppState appState;
  /**
   * Books in the order addBook received them; index 0 is the first book, which several fallbacks
   * use.
   */
  private final List books;
  /**
   * Maps an upper-cased book id to its book; books without an id, or given one later by
   * assignBookCodes, are reached only by the linear scan in findBookByKey.
   */
  private final Map bookIndex;
  private final Notifications notifications;
  private Bookmarks bookmarks = null;
  /**
   * Chapter whose location the panes show; a secondary chapter is swapped for its override in
   * setOverrideChapter before it is stored here.
   */
  private Chapter overrideChapter;
  private AudioSettings currentVerse;
  /**
   * The verse current before the last change in setCurrentVerse; it only moves when the current
   * verse really changes.
   */
  private AudioSettings previousVerse;
  private String searchQuery;
  /**
   * Books shown in the panes, entry 0 for the first pane and entry 1 for the second; created
   * lazily by getTabs and refilled by applyPaneState.
   */
  private List tabs;
  private TabList tabList;
  /**
   * Returned by isDirty; reset() puts it back to false.
   */
  private boolean pendingRefresh;
  private PassageState passageState = null;
  private Selection selection;
  private Annotations annotations;
  private NoteStore studyNotes;
  /**
   * Null until resetSecondaryItems gives it an empty list, so hasSecondaryItems checks for null
   * first.
   */
  private List secondaryItems;
  
  private ShareSettings shareSettings;
  
  private AudioPlayer playback;

  private PlanProgress readingPlan;
  private String pendingVerseId;

  /**
   * AppState and the collections are created before reset() runs, because reset() clears them and
   * must not meet null fields.
   */
  public ReadingSession(AppContext appContext) {
    appState = new AppState(appContext);
    books = new ArrayList();
    bookIndex = new HashMap();
    notifications = new Notifications();
    this.reset();
  }

  public boolean isLayoutRestricted(Book book) {
    return (book != null && book.getPreferences().getBoolean("bc-layout-restricted"));
  }
  
  /**
   * Replaces the em dash and en dash with their numeric HTML character references (8212 and 8211)
   * so that they survive insertion into markup.
   */
  private String escapeDashes(String s) {
    s = s.replace("—", "&#8212;");
    s = s.replace("–", "&#8211;");
    return s;
  }
  
  /**
   * Adds each UTF-16 unit of the text as its own one-character string, so the set removes
   * duplicates.
   */
  private void addChars(String text, Set chars) {
    for (int i = 0; i < text.length(); i++) {
      chars.add(text.substring(i, i + 1));
    }
  }
  
  /**
   * Builds the prefix that ties a resource file to its place; e.g. book C01 and chapter JHN give
   * "C01-JHN-", and if that chapter is secondary with collection C02 the result is "C01-JHN-C02-".
   * With no book the result is empty, and a chapter without a book is ignored.
   */
  public static String buildKeyPrefix(Book book, Chapter chapter) {
    String prefix = "";
    if (book != null && chapter != null) {
      prefix = book.getId() + "-" + chapter.getId() + "-";
      if (chapter.isSecondary()) {
        prefix += chapter.getCollectionId() + "-";
      }
    } else if (book != null) {
      prefix = book.getId() + "-";
    }
    return prefix;
  }
  
  /**
   * For "all", the text, audio and image notices are joined with a blank line, which also goes
   * between books when the builder already holds text; for a single type the notice is appended
   * with no separator. Any other type appends nothing.
   */
  private void appendCopyright(StringBuilder builder, Book book, String type) {
    MetadataMap data = book.getMetadata();
    String textCopyright = data.getString("copyright-text");
    String audioCopyright = data.getString("copyright-audio");
    String imageCopyright = data.getString("copyright-images");
    if (type.equals("all")) {
      if (StringUtils.isNotEmpty(textCopyright)) {
        if (builder.length() > 0) {
          builder.append("\n\n");
        }
        builder.append(textCopyright);
      }
      
      if (StringUtils.isNotEmpty(audioCopyright)) {
        if (builder.length() > 0) {
          builder.append("\n\n");
        }
        builder.append(audioCopyright);
      }
      
      if (StringUtils.isNotEmpty(imageCopyright)) {
        if (builder.length() > 0) {
          builder.append("\n\n");
        }
        builder.append(imageCopyright);
      }
      
    } else if (type.equals("text")) {
      if (StringUtils.isNotEmpty(textCopyright)) {
        builder.append(textCopyright);
      }

    } else if (type.equals("audio")) {
      if (StringUtils.isNotEmpty(audioCopyright)) {
        builder.append(audioCopyright);
      }

    } else if (type.equals("images")) {
      if (StringUtils.isNotEmpty(imageCopyright)) {
        builder.append(imageCopyright);
      }
    }
  }
  
  /**
   * Counts by identity, not equals(), so only the very same Book object matches, and two null
   * slots count as two occurrences of null.
   */
  private int countOccurrences(Book[] books, Book book) {
    int count = 0;
    for (Book other : books) {
      if (book == other) {
        count += 1;
      }
    }
    return count;
  }
  
  /**
   * Books whose collection setting allows verse of the day; buildSettings offers a choice among
   * them only when there are two or more.
   */
  private List getVerseOfDayBooks() {
    List results = new ArrayList();
    List<Book> books = getBooks();
    for (Book book : books) {
      if (book.getPreferences().getBoolean("bc-allow-verse-of-the-day")) {
        results.add(book);
      }
    }
    return results;
  }
  
  /**
   * Quadratic check, fine for the few pane slots it is used on; it stops at the first entry seen
   * more than once.
   */
  private boolean hasDuplicates(Book[] books) {
    boolean hasDuplicates = false;
    for (Book book : books) {
      int occurrences = countOccurrences(books, book);
      if (occurrences > 1) {
        hasDuplicates = true;
        break;
      }
    }
    return hasDuplicates;
  }
  
  /**
   * Returns the first match in book order, or null when no book has a matching verse.
   */
  private AudioSettings findVerseInBooks(AudioSettings verse) {
    AudioSettings found = null;
    List<Book> books = getBooks();
    for (Book book : books) {
      found = book.findVerse(verse);
      if (found != null) {
        break;
      }
    }
    return found;
  }
  
  /**
   * Null slots are skipped, so an array with no non-null books counts as all restricted; one
   * unrestricted book makes the result false for good.
   */
  private boolean allLayoutRestricted(Book[] books) {
    boolean allLayoutRestricted = true;
    for (Book book : books) {
      if (book != null) {
        if (allLayoutRestricted && isLayoutRestricted(book)) {
          allLayoutRestricted = true;
        } else {
          allLayoutRestricted = false;
        }
      }
    }
    return allLayoutRestricted;
  }
  
  /**
   * Looks the name up from narrow to wide: chapter, then book, then the app settings. Presence of
   * the key decides, not its value, so a chapter that sets the key to an empty string still wins
   * over the book.
   */
  public String getSetting(Book book, Chapter chapter, String name) {
    Preferences page;
    if (chapter != null && chapter.getPreferences().contains(name)) {
      page = chapter.getPreferences();
    } else if (book != null && book.getPreferences().contains(name)) {
      page = book.getPreferences();
    } else {
      page = getAppState().getSettings();
    }
    return page.getString(name);
  }

  /**
   * True when the first book has audio, notifications are active or the audio player already holds
   * something.
   */
  public boolean hasAudioContent() {
    return ((getFirstBook() != null && getFirstBook().hasAudio()) || 
        hasNotifications() || hasPlayback());
  }

  public Chapter getCurrentChapter() {
    Chapter chapter = null;
    Book book = getCurrentBook();
    if (book != null) {
      chapter = book.getCurrentChapter();
    }
    return chapter;
  }

  public Book getFirstBook() {
    Book book = null;
    if (!books.isEmpty()) {
      book = (Book)books.get(0);
    }
    return book;
  }

  /**
   * Stops at the first interactive chapter; with no books or chapters the result is false.
   */
  public boolean hasInteractiveChapter() {
    boolean hasInteractive = false;
    for (Book book : (List<Book>) books) {
      for (Chapter chapter : book.getChapters()) {
        hasInteractive = chapter.isInteractive();
        if (hasInteractive) {
          break;
        }
      }
      if (hasInteractive) {
        break;
      }
    }
    return hasInteractive;
  }

  /**
   * Lets the base class visit its own content first, then walks the books in order and stops as
   * soon as one returns anything other than CONTINUE; that code is returned, or CONTINUE when all
   * books finish.
   */
  @Override
  public ResultCode processContent(ContentListener listener, ContentPosition lastReference) {
    super.processContent(listener, lastReference);
    ResultCode result = ResultCode.CONTINUE;
    List<Book> books = getBooks();
    for (Book book : books) {
      result = book.processContent(listener, lastReference);
      if (result != ResultCode.CONTINUE) {
        break;
      }
    }
    return result;
  }

  /**
   * Matches by chapter id, returning the first book in load order that contains it.
   */
  public Book findMatchingBook(String query) {
    Book foundBook = null;
    for (Book book : (List<Book>) books) {
      if (book.containsChapterId(query)) {
        foundBook = book;
        break;
      }
    }
    return foundBook;
  }

  /**
   * The feature flag turns it on directly; without it, any book that may share audio or video with
   * media turns it on too.
   */
  public boolean isTextOnImageAllowed() {
    boolean textAllowed = getAppState().isFeatureEnabled("text-on-image-video");
    if (!textAllowed) {
      textAllowed = canShareMedia();
    }
    return textAllowed;
  }

  /**
   * Books without an id are added to the list but not to the index; assignBookCodes can give them
   * one later.
   */
  public Book addBook(String path) {
    Book book = new Book(path, getAppState().getBookSettings());
    books.add(book);
    if (book.hasId()) {
      bookIndex.put(book.getId().toUpperCase(), book);
    }
    return book;
  }

  public Bookmarks getBookmarks() {
    if (this.bookmarks == null) {
      this.bookmarks = new Bookmarks();
    }
    return this.bookmarks;
  }

  /**
   * Adds a minimum Android API level to the inherited capabilities for each optional feature this
   * content needs: level 21 for interactive chapters, level 16 for text-on-image video and for
   * WebM audio. hasWebmAudio walks all content, so this call is not cheap.
   */
  @Override
  public Capabilities getCapabilities() {
    Capabilities inherited = super.getCapabilities();
    CapabilitiesBuilder builder = new CapabilitiesBuilder();
    builder.add(inherited);
    if (hasInteractiveChapter()) {
      builder.addRequirement(Build.VERSION_CODES.LOLLIPOP, "Bloom Player");
      
    }
    if (isTextOnImageAllowed()) {
      builder.addRequirement(Build.VERSION_CODES.JELLY_BEAN, "FFmpeg");
    }
    if (hasWebmAudio()) {
      builder.addRequirement(Build.VERSION_CODES.JELLY_BEAN, "WebM Audio");
    }
    return builder.build();
  }

  /**
   * A secondary chapter is replaced by the override found in the books, which may be null when
   * none has one.
   */
  public void setOverrideChapter(Chapter chapter) {
    if (chapter != null && chapter.isSecondary()) {
      chapter = findOverrideChapter(chapter);
    }
    this.overrideChapter = chapter;
  }

  /**
   * Returns the verse after the given one, or the first verse of the next chapter when the current
   * list has no later verse. From an intro page the first verse of the same chapter comes next. A
   * verse not in the list gives indexOf -1, so verse 0 is chosen. E.g. with five verses, index 4
   * fails the size-minus-one test and the next chapter's first verse is used. Null when the verse
   * is null or there is no next chapter.
   */
  public BookPageSelection getNextLocation(Book book, Chapter chapter, AudioSettings verse) {
    BookPageSelection location = null;
    if (verse != null) {
      List chapterVerses = getVersesForChapter(chapter);
      if (chapterVerses != null) {
        AudioSettings nextVerse = null;
        if (verse.isIntro()) {
          if (!chapterVerses.isEmpty()) {
            nextVerse = (AudioSettings)chapterVerses.get(0);
          }
        } else {
          int index = chapterVerses.indexOf(verse);
          if (index < chapterVerses.size() - 1) {
            nextVerse = (AudioSettings)chapterVerses.get(index + 1);
          }
        }
        if (nextVerse != null) {
          location = new BookPageSelection(book, chapter, nextVerse);
        }
      }
      if (location == null) {
        Chapter nextChapter = book.getNextChapter(chapter);
        if (nextChapter != null) {
          // The next chapter's verse list is loaded before asking it for its first verse, so that
          // verse comes from the list this session uses.
          loadChapterVerses(nextChapter);
          AudioSettings nextVerse = nextChapter.getFirstVerse();
          location = new BookPageSelection(book, nextChapter, nextVerse);
        }
      }
    }
    return location;
  }

  public void setTabIndex(int paneIndex, int tabIndex) {
    // Stored per pane as "tab-index0" and "tab-index1"; getTabIndex reads the same keys with 0 as
    // the default.
    getAppState().getUserSettings().setInt("tab-index" + paneIndex, tabIndex);
  }

  public Messages buildMessages(ShareChannel channel, Bookmark reference) {
    return buildPromptMessages(channel, reference, getAppState().getPromptSettings().getPromptId());
  }

  /**
   * Removes every letter and combining mark from the chapter names, titles and headings and
   * gathers what remains, such as digits, punctuation and spaces. E.g. "Chapter 1:2" leaves "
   * 1:2", which adds " ", "1", ":" and "2". The joined result follows HashSet order, so the order
   * of the characters is not fixed.
   */
  public String getUniqueNonLetters(Book book) {
    Set chars = new HashSet();
    Iterable<Chapter> chaptersAndSections = book.getChapters();
    for (Chapter chapter : chaptersAndSections) {
      String text = chapter.getName().replaceAll("[\\p{L}\\p{M}]", "");
      addChars(text, chars);
      
      text = chapter.getTitle().replaceAll("[\\p{L}\\p{M}]", "");
      addChars(text, chars);

      List<String> headings = chapter.getHeadings();
      for (String heading : headings) {
        text = heading.replaceAll("[\\p{L}\\p{M}]", "");
        addChars(text, chars);
      }
    }
    
    StringBuilder sb = new StringBuilder();
    for (String s : (Set<String>) chars) {
      sb.append(s);
    }
    
    return sb.toString();
  }

  /**
   * Setting the same verse again does nothing, so previousVerse and the repeat mode change only on
   * a real move.
   */
  public void setCurrentVerse(AudioSettings verse) {
    if (verse != currentVerse) {

      // A pane showing a tab other than the main one means the verse may belong to a linked
      // chapter rather than the override chapter.
      boolean linkedTabShowing = (getTabIndex(0) > 0 || getTabIndex(1) > 0); 
      if (linkedTabShowing) {
        Chapter overrideChapter = getOverrideChapter();
        if (overrideChapter != null && verse != null && 
            !overrideChapter.getVerses().contains(verse) &&
            verse != overrideChapter.getIntroduction()) {
          // A verse outside the override chapter, and not its introduction, is swapped for the
          // matching verse found in the books, which may be null.
          verse = findVerseInBooks(verse);
        }
      }
      
      AppState appState = getAppState();
      RepeatModeCode mode = RepeatModeCode.fromValue(appState.getUserSettings().getStringOrDefault("repeat-mode", null));
      // The repeat mode is recomputed only when the user has turned repeat off (stop or continue),
      // not when a repeat of the selection is chosen. It depends on whether the new verse is the
      // last in its chapter and on the chapter's go-to-next settings.
      if (mode == RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE || 
          mode == RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
        appState.setRepeatMode(getRepeatMode(getOverrideChapter(), verse));
      }      
      previousVerse = currentVerse;
      currentVerse = verse;
    }
  }

  /**
   * With a reference, %reference% becomes "%book% %chapter%:%verses%" filled from the bookmark.
   * Without one, the override chapter and the current verse's number are used, and %reference%
   * shrinks to "%book% %chapter%" or just "%book%" when that number is not above 0.
   * %biblical-language% becomes Greek for New Testament ids and Hebrew otherwise. The system
   * prompt is sent only when the assistant has no id of its own, and the user prompt always
   * follows it.
   */
  public Messages buildPromptMessages(ShareChannel channel, Bookmark reference, String promptType) {
    String prompt = getShareSettings().getPrompt(channel, promptType);
    String reftext;
    Chapter chapter;
    int chapterNumber;
    if (reference != null) {
      reftext = "";
      if (reference.hasVerses()) {
        reftext = reference.getVerses();
      }
      chapter = getCurrentBook().getChapter(reference.getBookId());
      chapterNumber = reference.getChapter();
      // Expanding %reference% first lets the placeholder replacements below fill the parts it
      // introduces.
      prompt = prompt.replace("%reference%", "%book% %chapter%:%verses%");
    } else {
      chapter = getOverrideChapter();
      reftext = "";
      chapterNumber = 0;
      if (getCurrentVerse() != null) {
        chapterNumber = getCurrentVerse().getNumber();
      }
      if (chapter != null) {
        if (chapterNumber > 0) {
          prompt = prompt.replace("%reference%", "%book% %chapter%");
        } else {
          prompt = prompt.replace("%reference%", "%book%");
        }
      }
    }
    if (chapter != null) {
      prompt = prompt.replace("%book%", LanguageUtils.getBookName(chapter.getId()));
      prompt = prompt.replace("%biblical-language%", (LanguageUtils.isNewTestament(chapter.getId()) ? "Greek" : "Hebrew"));
    }
    if (chapterNumber > 0) {
      prompt = prompt.replace("%chapter%", Integer.toString(chapterNumber));
    } else {
      // A missing chapter number removes the placeholder rather than leaving it in the prompt.
      prompt = prompt.replace("%chapter%", "");
    }
    prompt = prompt.replace("%verses%", reftext);

    Messages messages = new Messages();
    if (!getShareSettings().getAssistant().hasAssistantId()) {
      messages.add("system", getShareSettings().getSystemPrompt());
    }
    messages.add("user", prompt);
    return messages;
  }

  /**
   * Only the book in the second tab slot maps to pane 1; any other book, null included, maps to
   * pane 0.
   */
  public int getBookPaneIndex(Book book) {
    return (book == getSecondBook() ? 1 : 0);
  }

  public void setTabList(TabList list) {
    tabList = list;
  }

  /**
   * Switches to single-pane layout and rewrites that layout's saved entries to hold just this book
   * before applying them to the panes.
   */
  public void openBookSinglePane(Book book) {
    AppState appState = getAppState();
    appState.setLayoutMode(LayoutMode.SINGLE_PANE);
    PaneState paneState = getAppState().getPaneStates().getPaneState(LayoutMode.SINGLE_PANE);
    paneState.getEntries().clear();
    paneState.getEntries().addBookId(book.getId());
    applyPaneState(paneState);
  }

  public Annotations getAnnotations() {
    if (this.annotations == null) {
      this.annotations = new Annotations();
    }
    return this.annotations;
  }

  public void setSearchQuery(String query) {
    searchQuery = query;
  }

  /**
   * Steps back one verse; from the first verse it goes to the chapter's intro page when there is
   * one. From an intro page, or from the first verse with no intro page, it goes to the last verse
   * of the previous chapter. Null when the verse is null or there is no previous chapter.
   */
  public BookPageSelection getPreviousLocation(Book book, Chapter chapter, AudioSettings verse) {
    BookPageSelection location = null;
    if (verse != null) {
      AudioSettings prevVerse = null;
      if (!verse.isIntro()) {
        List chapterVerses = getVersesForChapter(chapter);
        if (chapterVerses != null) {
          int index = chapterVerses.indexOf(verse);
          if (index > 0) {
            prevVerse = (AudioSettings)chapterVerses.get(index - 1);
            location = new BookPageSelection(book, chapter, prevVerse);
          } else if (chapter.hasIntroPage()) {
            prevVerse = chapter.getIntroduction();
            location = new BookPageSelection(book, chapter, prevVerse);
          }
        }
      }
      if (location == null) {
        Chapter previousChapter = book.getPreviousChapter(chapter);
        if (previousChapter != null) {
          loadChapterVerses(previousChapter);
          prevVerse = previousChapter.getLastVerse();
          location = new BookPageSelection(book, previousChapter, prevVerse);
        }
      }
    }
    return location;
  }

  public void setPassageState(PassageState passageState) {
    this.passageState = passageState;
  }

  /**
   * Gives each book without an id a code of "C" plus its position padded by padNumber, moving the
   * counter on while the code is already used. The counter is shared, so once it is pushed forward
   * later books get higher numbers too. The index is emptied after each code is assigned, so
   * findBookByKey falls back to scanning the list.
   */
  public void assignBookCodes() {
    int count = 0;
    for (Book book : (List<Book>) books) {
      count += 1;
      if (!book.hasId()) {
        String code = StringUtils.padNumber(count, 2);
        code = "C" + code;
        while (isKeyUsed(code)) {
          count += 1;
          code = StringUtils.padNumber(count, 2);
          code = "C" + code;
        }
        book.setId(code);
        bookIndex.clear();
      }
    }
  }

  public AudioPlayer getPlayback() {
    if (this.playback == null) {
      this.playback = new AudioPlayer();
    }
    return this.playback;
  }

  /**
   * Adds each word not yet in the shared concordance as a new entry and records a reference for
   * every indexed item. The reference key is built from the index format, the item id and the new
   * entry's position, taken as the concordance size less one right after addEntry. Words already
   * present are skipped, so books loaded later add only their new words.
   */
  public void buildConcordance() {
    List<Book> books = getBooks();
    for (Book book : books) {
      List words = book.getConcordanceWords();
      Concordance concordance = getAppState().getConcordance();
      for (String word : (List<String>) words) {
        if (!getAppState().getConcordance().contains(word)) {
          ConcordanceEntry entry = concordance.addEntry(word);
          int wordIndex = concordance.size() - 1;
          Iterable<IndexedItem> references = getAppState().getIndexedItems();
          for (IndexedItem item : references) {
            String bookKey = Formatter.formatKey(getAppState().getIndexFormat(), item.getId(), wordIndex);
            entry.addReference(item.getId(), bookKey);
          }
        }
      }
    }
  }

  /**
   * Refreshes every chapter of every book and each chapter linked to it, so tabbed chapters see
   * the same state change.
   */
  public void refreshVerseState() {
    List<Book> books = getBooks();
    for (Book book : books) {
      for (Chapter chapter : book.getChapters()) {
        chapter.refresh();
        ChapterCollection collection = book.getLinkedChapters(chapter);
        if (collection != null) {
          for (Chapter c : collection) {
            c.refresh();
          }
        }
      }
    }
  }

  public String formatReference(Book book, Bookmark reference) {
    return formatReferenceText(book, reference, true);
  }

  /**
   * Rebuilds the shared pane list in place: the books named by the saved entries are added, and
   * ids that match no book are dropped. When none match, the first book fills pane 0, and a layout
   * other than single pane that still has fewer than two gets book 1. Verse state is refreshed
   * after the panes change.
   */
  public void applyPaneState(PaneState paneState) {
    List paneBooks = getTabs();
    int bookCount = getBooks().size();
    paneBooks.clear();
    Iterator entries = paneState.getEntries().iterator();
    while (entries.hasNext()) {
      PaneEntry entry = (PaneEntry) entries.next();
      Book book = findBookByKey(entry.getBookId());
      if (book != null) {
        paneBooks.add(book);
      }
    }
    if (paneBooks.isEmpty() && bookCount > 0) {
      paneBooks.add((Book)getBooks().get(0));
    }
    if (paneState.getLayoutMode() != LayoutMode.SINGLE_PANE && 
        paneBooks.size() < 2 && bookCount > 1) {
      paneBooks.add((Book)getBooks().get(1));
    }
    refreshVerseState();
  }

  /**
   * Falls back from the saved layout to single pane, then two pane, then verse by verse, using the
   * first one the current book supports; verse by verse is returned even if it is not supported
   * either.
   */
  public LayoutMode getLayoutMode() {
    LayoutMode layout = getAppState().getLayoutMode();
    Book book = getCurrentBook();
    if (!book.supportsLayout(layout)) {
      layout = LayoutMode.SINGLE_PANE;
      if (!book.supportsLayout(layout)) {
        layout = LayoutMode.TWO_PANE;
        if (!book.supportsLayout(layout)) {
          layout = LayoutMode.VERSE_BY_VERSE;
        }
      }
    }
    return layout;
  }

  public String formatReferenceText(Book book, Bookmark reference, boolean applyEscapes) {
    return formatReferenceFull(book, reference, true, applyEscapes);
  }

  /**
   * Always rebuilds the chapter's verse list, without empty verses when "hide-empty-chapters" is
   * on, and stores it on the chapter for getVersesForChapter to reuse.
   */
  public List loadChapterVerses(Chapter chapter) {
    List verses = null;
    if (chapter != null) {
      if(getAppState().isFeatureEnabled("hide-empty-chapters")) {
        verses = chapter.getNonEmptyVerses();
      } else {
        verses = chapter.getVerses();
      }
      chapter.setVerseList(verses);
    }
    return verses;
  }

  @Override
  protected String expandCopyright(String value) {
    value = super.expandCopyright(value);
    if (value.startsWith("copyright")) {
      Pattern pattern = Pattern.compile("copyright-(\\w*)(?::(.*))?");
      Matcher matcher = pattern.matcher(value);
      if (matcher.find()) {
        String type = matcher.group(1);
        String bookCode = matcher.group(2);
        if (StringUtils.isNotEmpty(type)) {
          StringBuilder builder = new StringBuilder();
          if (StringUtils.isNotEmpty(bookCode)) {
            Book book = findBookByCode(bookCode);
            if (book != null) {
              appendCopyright(builder, book, type);
            }
          } else {
            List<Book> books = this.books;
            for (Book book : books) {
              appendCopyright(builder, book, type);
            }
          }
          value = builder.toString();
        }
      }
    }
    return value;
  }

  public ShareSettings getShareSettings() {
    if (this.shareSettings == null) {
      this.shareSettings = new ShareSettings();
    }
    return this.shareSettings;
  }

  /**
   * Builds a reference such as "John 3:16" from the chapter name (or the raw id when the book
   * lacks that chapter), the chapter number and the verses. Chapter 0 shows the translated
   * introduction title, and a negative chapter shows no number. The chapter-verse separator
   * defaults to ":". For right-to-left books with non-Latin names, right-to-left marks go before
   * separators and dashes so the numbers keep their order, and an end chapter and verse are
   * appended after the range separator.
   */
  public String formatReferenceFull(Book book, Bookmark reference, boolean inline, boolean applyEscapes) {
    String refText = "";
    if (book != null) {
      String part = "";
      String name;
      Chapter chapter = book.getChapter(reference.getBookId());
      if (chapter != null) {
        name = chapter.getName();
      } else {
        name = reference.getBookId();
      }
      if (inline) {
        refText = name;
      }
      boolean isRTL = book.isRightToLeft() && !StringUtils.isLatin(name);
      String sep = book.getPreferences().getString("ref-chapter-verse-separator");
      if (StringUtils.isEmpty(sep)) {
        sep = ":";
      }
      if (reference.getChapter() > 0) {
        part = book.formatNumber(chapter, Integer.toString(reference.getChapter()));
        if (StringUtils.isNotEmpty(refText)) {
          // In right-to-left text a space is also put in front of the name, so e.g. "name" plus
          // chapter 3 becomes " name 3".
          refText = (isRTL ? " " + refText : refText) + " ";
        }
        refText = refText + part;
      } else if (reference.getChapter() == 0) {
        if (StringUtils.isNotEmpty(refText)) {
          refText = refText + " ";
        }
        part = translate("Chapter_Introduction_Title");
        refText = refText + part;
      }
      if (reference.hasVerses()) {
        part = book.formatNumber(chapter, reference.getVerses());
        if (StringUtils.isNotEmpty(part)) {
          part = (isRTL ? part.replace("-", "\u200f-") : part);
          refText = refText + (isRTL ? "\u200f" : "") + sep + part;
        }
      }
      if (reference.hasEndChapter()) {
        String rangeSep = book.getPreferences().getString("ref-chapter-range-separator");
        refText = refText + (applyEscapes ? escapeDashes(rangeSep) : rangeSep) + book.formatNumber(chapter, Integer.toString(reference.getEndChapter()));
        if (reference.getEndVerse() > 0) {
          refText = refText + (isRTL ? "\u200f" : "") + sep + book.formatNumber(chapter, Integer.toString(reference.getEndVerse()));
        }
      }
    }
    return refText;
  }

  /**
   * When the pane array repeats a book or every book in it is layout restricted, fills each
   * non-null slot other than the excluded one with the first unused book that leaves the array not
   * all restricted. E.g. [A, A] with slot 0 excluded and books A, B gives [A, B]. A candidate is
   * written into the slot before the test, so when none passes, the last book tried stays in that
   * slot. Returns true only when a slot got a book that passed the test.
   */
  public boolean rebalanceBooks(Book[] books, int excludedIndex) {
    Book excludedBook = books[excludedIndex];
    boolean modified = false;

    if (excludedBook != null && (hasDuplicates(books) || allLayoutRestricted(books))) {
      List otherSlots = new ArrayList();
      int slot = 0;
      for (Book book : books) {
        if (slot != excludedIndex) {
          otherSlots.add(slot);
        }
        slot++;
      }

      List available = getBooks();
      List used = new ArrayList();
      used.add(excludedBook);

      for (Integer index : (List<Integer>) otherSlots) {
        if (books[index] != null) {
          for (Book book : (List<Book>) available) {
            if (!used.contains(book)) {
              books[index] = book;
              if (!allLayoutRestricted(books)) {
                used.add(book);
                modified = true;
                break;
              }
            }
          }
        }
      }
    }
    return modified;
  }
  
  /**
   * The current chapter's resources are searched first, then the session's, so a chapter can
   * shadow a shared file of the same name.
   */
  public ContentItem getResource(String path, Chapter currentChapter) {
    ContentItem item = null;
    if (currentChapter != null && currentChapter.hasResources())  {
      item = currentChapter.getResources().find(path);
    }
    if (item == null) {
      item = getResources().find(path);
    }
    return item;
  }
  
  /**
   * Only files listed by the current chapter get the book and chapter prefix; e.g. root "/data"
   * and chapter file "a.png" in book C01, chapter JHN give "/data/C01-JHN-a.png". Without a root
   * path the result is relative.
   */
  public String getResourcePath(String fileName, Book currentBook, Chapter currentChapter) {
    String keyPrefix = "";
    if (currentChapter != null && currentChapter.getResourceFiles().contains(fileName))  {
      keyPrefix = buildKeyPrefix(currentBook, currentChapter);
    }
    String rootPath = BaseSession.getRootPath();
    if (StringUtils.isNotEmpty(rootPath)) {
      fileName = rootPath + "/" + keyPrefix + fileName;
    } else {
      fileName = keyPrefix + fileName;
    }
    return fileName;
  }

  /**
   * Hands every book the study notes of type STUDY_NOTES, or clears each book's study note links
   * when the store is missing or empty.
   */
  public void updateStudyNotes() {
    if (hasStudyNotes()) {
      List studyNotes = this.studyNotes.getNotes(NoteType.STUDY_NOTES);
      List<Book> books = getBooks();
      for (Book book : books) {
        book.getStudyNoteLinks().setNotes(studyNotes);
      }
    } else {
      List<Book> books = getBooks();
      for (Book book : books) {
        book.getStudyNoteLinks().clear();
      }
    }
  }

  public Chapter findChapter(String bookCode, String chapterId) {
    Book book = findBookByKey(bookCode);
    Chapter chapter = null;
    if (book != null) {
      chapter = book.getChapter(chapterId);
    }
    return chapter;
  }

  public NoteStore getStudyNotes() {
    if (this.studyNotes == null) {
      this.studyNotes = new NoteStore();
    }
    return this.studyNotes;
  }

  @Override
  protected boolean hasInteractiveContent() {
    return super.hasInteractiveContent() || hasInteractiveChapter();
  }

  /**
   * Tab 0 shows the chapter as it is; a higher tab index for the book's pane maps the location
   * onto the matching linked chapter.
   */
  public BookPageSelection getLocation(Book book, Chapter chapter) {
    AudioSettings verse = getEffectiveVerse();
    int tabIndex = getTabIndex(getBookPaneIndex(book));
    return (tabIndex > 0 ? getLocationAtTab(book, chapter, verse, tabIndex) : new BookPageSelection(book, chapter, verse));
  }

  public PassageState getPassageState() {
    return passageState;
  }

  public BookPageSelection getCurrentLocation() {
    return getLocation(getActiveBook(), getOverrideChapter());
  }

  public List getSecondaryItems() {
    return secondaryItems;
  }

  public BookPageSelection getSecondBookLocation() {
    return getLocation(getSecondBook(), getOverrideChapter());
  }

  /**
   * The main tab is the one named by the chapter's collection, or the first tab of the app. Each
   * linked chapter adds its collection's tab, and the assistant tab, or else the app's last tab,
   * comes last when the assistant applies. setRole changes the tab objects taken from the app list
   * themselves. Null is returned when only the main tab would be present.
   */
  public TabList buildTabs(Book book, Chapter chapter) {
    TabList tabs = new TabList();
    TabList allTabs = getAppState().getTabList();
    Tab chapterTab = allTabs.findTab(chapter.getCollectionId());
    if (chapterTab == null) {
      chapterTab = allTabs.get(0);
    }
    chapterTab.setRole(TabRole.MAIN);
    tabs.addTab(chapterTab);
    ChapterCollection chapters = book.getLinkedChapters(chapter);
    if (chapters != null) {
      for (Chapter linkedChapter : chapters) {
        Tab collectionTab = allTabs.findTab(linkedChapter.getCollectionId());
        // A linked chapter whose collection is missing from the tab list gets a tab of its own,
        // so that tab n still shows the (n-1)th linked chapter.
        if (collectionTab == null) {
          collectionTab = new Tab(linkedChapter.getCollectionId());
        }
        collectionTab.setRole(TabRole.OTHER);
        tabs.addTab(collectionTab);
      }
    }
    if (isAssistantAvailable(book, chapter)) {
      Tab assistantTab = allTabs.findTab(getShareSettings().getTabId());
      if (assistantTab == null) {
        assistantTab = allTabs.get(allTabs.size() - 1);
      }
      assistantTab.setRole(TabRole.ASSISTANT);
      tabs.addTab(assistantTab);
    }
    return tabs.size() <= 1 ? null : tabs;
  }

  public Book findBookByCode(String bookCode) {
    return findBookByKey(bookCode);
  }

  /**
   * CODE rules are evaluated directly, while AFTER rules hold only once the target chapter's
   * condition is satisfied, and a missing target gives false. Any other rule type is true.
   */
  public boolean evaluateRule(Book book, Chapter chapter) {
    boolean result = true;
    ConditionRule conditionRule = chapter.getCondition();
    switch(conditionRule.getType()) { 
      case CODE: {
        result = conditionRule.evaluate();
        break;
      } case AFTER: {
        Chapter targetChapter = book.getChapter(conditionRule.getTargetId());
        result = (targetChapter == null ? false : targetChapter.getCondition().isSatisfied());
        break;
      } default: {
        break;
      }
    }
    return result;
  }

  /**
   * Clears the page and adds items in display order, each shown only when its "settings-" switch
   * is on and the content has what it controls, such as verse numbers, a border, audio or images.
   * The helper calls for audio, video, display, navigation, interface, advanced and other settings
   * add their items at fixed points, so moving a block changes where its item appears.
   */
  @Override
  protected void buildSettings(SettingsPage settings) {
    AppState appState = getAppState();
    Preferences config = appState.getSettings();
    boolean showVerseSettings = appState.hasScripture();
    settings.clear();
    
    boolean hasVerses = hasVerseNumbers();
    if (config.getBoolean("settings-verse-numbers") && showVerseSettings && hasVerses) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Verse_Numbers");
      item.setKey("verse-numbers");
      item.setDefaultChecked(config.getBoolean("show-verse-numbers"));
    }

    if (config.getBoolean("settings-verse-layout") && showVerseSettings && hasVerses) {
      SettingItem item = settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Verse_Layout");
      item.setKey("verse-layout");
      item.setDefaultValue(config.getString("verse-layout"));
      
      String[] prompts = new String[] {
        "Settings_Verse_Layout_Paragraphs",
        "Settings_Verse_Layout_One_Per_Line"
      };
      String[] keys = new String[] {
        "paragraphs",
        "one-per-line"
      };
      item.setEntries(prompts);
      item.setEntryValues(keys);
    }

    if (config.getBoolean("settings-show-border") && appState.hasBorder()) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Show_Border");
      item.setSummary("Settings_Show_Border_Summary");
      item.setKey("show-border");
      item.setDefaultChecked(appState.getUserSettings().getBoolean("show-border", true));
    }

    if (config.getBoolean("settings-red-letters") &&
        config.getBoolean("wj-enabled") &&
        showVerseSettings) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Red_Letters");
      item.setSummary("Settings_Red_Letters_Summary");
      item.setKey("red-letters");
      item.setDefaultChecked(config.getBoolean("show-red-letters"));
    }

    if (config.getBoolean("settings-glossary-links") && showVerseSettings && 
        hasGlossaryWords()) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Glossary_Words");
      item.setKey("glossary-words");
      item.setDefaultChecked(config.getBoolean("show-glossary-words"));
    }

    if (config.getBoolean("settings-display-images-in-bible-text") && showVerseSettings &&
        appState.hasImages()) {
      SettingItem item = settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Text_Display");
      item.setTitle("Settings_Display_Images_In_Bible_Text");
      item.setKey("display-images-in-bible-text");
      item.setDefaultValue(config.getStringOrDefault("display-images-in-bible-text", DisplayMode.NORMAL.getCode()));
      String[] prompts = new String[] {
        "Settings_Display_Images_Normal",
        "Settings_Display_Images_Hidden"
      };
      String[] keys = new String[] {
        "normal",
        "hidden"
      };
      item.setEntries(prompts);
      item.setEntryValues(keys);
    }

    if (config.getBoolean("settings-audio-highlight-phrase") &&
        appState.hasProperty("has-sync-audio")) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Audio");
      item.setTitle("Settings_Audio_Highlight_Phrase");
      item.setSummary("Settings_Audio_Highlight_Phrase_Summary");
      item.setKey("audio-highlight-phrase");
      item.setDefaultChecked(config.getBoolean("audio-highlight-phrase"));
    }

    if (config.getBoolean("settings-audio-speed") &&
        appState.hasProperty("has-audio")) {
      SettingItem item = settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Audio");
      item.setTitle("Settings_Audio_Speed");
      item.setKey("audio-speed");
      // The default "1.0" matches the "1.0" entry value, whose label is the translated normal
      // speed.
      item.setDefaultValue("1.0");
      String[] prompts = new String[] {
        "0.4x", "0.6x", "0.7x", "0.8x", "0.9x", "Settings_Audio_Speed_Normal",
        "1.1x", "1.2x", "1.3x", "1.4x", "1.6x"
      };
      String[] keys = new String[] {
        "0.4", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.6"
      };

      item.setEntries(prompts);
      item.setEntryValues(keys);
    }

    addAudioSettings(settings, config);
    addVideoSettings(settings, config);

    if (config.getBoolean("settings-display-videos-in-bible-text") && showVerseSettings &&
        hasVideos()) {
      SettingItem item = settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Video");
      item.setTitle("Settings_Display_Videos_In_Bible_Text");
      item.setKey("display-videos-in-bible-text");
      item.setDefaultValue(config.getStringOrDefault("display-videos-in-bible-text", DisplayMode.NORMAL.getCode()));
      String[] prompts = new String[] {
        "Settings_Display_Videos_Normal",
        "Settings_Display_Videos_Hidden"
      };
      String[] keys = new String[] {
        "normal",
        "hidden"
      };
      item.setEntries(prompts);
      item.setEntryValues(keys);
    }

    addDisplaySettings(settings, config);

    // notifications

    if (config.getBoolean("settings-verse-of-the-day") &&
        showVerseSettings && hasVerses) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Verse_Of_The_Day");
      item.setKey("verse-of-the-day");
      item.setDefaultChecked(config.getBoolean("verse-of-the-day-default"));
    }

    if (config.getBoolean("settings-verse-of-the-day-time") &&
        showVerseSettings && hasVerses) {
      SettingItem item = settings.addItem(SettingType.TIME);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Verse_Of_The_Day_Time");
      item.setKey("verse-of-the-day-time");
      item.setDefaultValue(config.getString("verse-of-the-day-time"));
    }

    if (config.getBoolean("settings-verse-of-the-day-book-collection") &&
        showVerseSettings && hasVerses) {
      List applicableBooks = getVerseOfDayBooks();
      if (applicableBooks.size() > 1) {
        SettingItem item = settings.addItem(SettingType.LIST);
        item.setCategory("Settings_Category_Notifications");
        item.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
        item.setKey("verse-of-the-day-book-collection");
        String value = config.getString("verse-of-the-day-book-collection");
        // An unset choice falls back to the first book's id, which may not be among the
        // verse-of-the-day books listed here.
        item.setDefaultValue(StringUtils.isEmpty(value) ? getFirstBook().getId() : value);
        String[] prompts = new String[applicableBooks.size()];
        String[] keys = new String[applicableBooks.size()];
        int index = 0;
        for (Book book : (List<Book>) applicableBooks) {
          prompts[index] = book.getNames().getDefault();
          keys[index] = book.getId();
          index++;
        }
        item.setEntries(prompts);
        item.setEntryValues(keys);
      }
    }
    if (config.getBoolean("settings-daily-reminder")) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Daily_Reminder");
      item.setKey("daily-reminder");
      item.setDefaultChecked(config.getBoolean("daily-reminder-default"));
    }
    if (config.getBoolean("settings-daily-reminder-time")) {
      SettingItem item = settings.addItem(SettingType.TIME);
      item.setCategory("Settings_Category_Notifications");
      item.setTitle("Settings_Daily_Reminder_Time");
      item.setKey("daily-reminder-time");
      item.setDefaultValue(config.getString("daily-reminder-time"));
    }

    if (config.getBoolean("settings-book-selection") && showVerseSettings && 
        appState.hasProperty("has-multiple-books")) {
      SettingItem item = settings.addItem(SettingType.LIST);
      item.setCategory("Settings_Category_Navigation");
      item.setTitle("Settings_Book_Selection");
      item.setKey("book-selection");
      item.setDefaultValue(config.getString("book-select"));
      String[] prompts = new String[] {
        "Settings_Book_Selection_List",
        "Settings_Book_Selection_Grid"
      };
      String[] keys = new String[] {
        "list",
        "grid"
      };
      item.setEntries(prompts);
      item.setEntryValues(keys);
    }

    if (config.getBoolean("settings-verse-selection") &&
        showVerseSettings && hasVerses) {
      SettingItem item = settings.addItem(SettingType.CHECKBOX);
      item.setCategory("Settings_Category_Navigation");
      item.setTitle("Settings_Verse_Selection");
      item.setKey("verse-selection");
      item.setDefaultChecked(config.getBoolean("show-verse-selector"));
    }

    addNavigationSettings(settings, config);
    addInterfaceSettings(settings, config);
    addAdvancedSettings(settings, config);
    addOtherSettings(settings, config);
  }

  public Book getActiveBook() {
    return getCurrentBook();
  }

  /**
   * True as soon as any book has at least one chapter.
   */
  public boolean hasVerses() {
    boolean hasVerses = false;
    for (Book book : (List<Book>) getBooks()) {
      if (!book.getChapters().isEmpty()) {
        hasVerses = true;
        break;
      }
    }
    return hasVerses;
  }

  public Book getSecondBook() {
    Book book = null;
    if (getTabs().size() > 1) {
      book = (Book)getTabs().get(1);
    }
    return book;
  }

  public boolean hasBookWithKey(String key) {
    boolean hasBook = false;
    for (Book book : (List<Book>) getBooks()) {
      if (book.containsChapterId(key)) {
        hasBook = true;
        break;
      }
    }
    return hasBook;
  }

  /**
   * For each book its abbreviations are checked before its names, using exact, case-sensitive
   * matches, and the first book in load order to match wins.
   */
  public Book findBookContaining(String query) {
    Book book = null;
    for (Book b : (List<Book>) books) {
      for (NamedItem item : b.getAbbreviations()) {
        if (item.getValue().equals(query)) {
          book = b;
          break;
        }
      }
      if (book == null) {
        for (NamedItem item : b.getNames()) {
          if (item.getValue().equals(query)) {
            book = b;
            break;
          }
        }
      }
      if (book != null) {
        break;
      }
    }
    return book;
  }

  public boolean hasBooks() {
    return !this.books.isEmpty();
  }

  public Book findBookForChapter(Chapter matchingChapter) {
    if (matchingChapter != null) {
      List<Book> books = getBooks();
      for (Book book : books) {
        if (book.containsChapter(matchingChapter)) {
          return book;
        }
      }
    }
    return null;
  }

  public boolean hasBook(String key) {
    return findBookByKey(key) != null;
  }

  /**
   * Tries the upper-cased index first, then a case-insensitive scan of the ids; an empty or null
   * key gives null.
   */
  public Book findBookByKey(String key) {
    Book book = null;
    if (StringUtils.isNotEmpty(key)) {
      book = (Book) bookIndex.get(key.toUpperCase());
      if (book == null) {
        List<Book> books = this.books;
        for (Book b : books) {
          if (b.getId().equalsIgnoreCase(key)) {
            book = b;
            break;
          }
        }
      }
    }
    return book;
  }

  public boolean hasNotifications() {
    return getNotifications().isActive();
  }

  public List getBooks() {
    return books;
  }

  public boolean hasOverrideChapter() {
    return overrideChapter != null;
  }

  public List getLayoutBooks(LayoutMode layout) {
    return getLayoutBooksForTab(layout, 0);
  }

  public boolean hasCurrentVerse() {
    return currentVerse != null;
  }

  /**
   * For tab 2 and above the list starts with a null placeholder. Single pane needs both
   * single-pane switches and no layout restriction; two-pane and verse-by-verse use the "-1"
   * selector key for tab 0 and the "-2" key for any other tab.
   */
  public List getLayoutBooksForTab(LayoutMode layout, int tabIndex) {
    List results = new ArrayList();
    if (tabIndex >= 2) {
      results.add(null);
    }
    for (Book book : (List<Book>) getBooks()) {
      boolean include = false;
      Preferences config = book.getPreferences();
      switch(layout) { 
        case SINGLE_PANE: {
          include = config.getBoolean("bc-layout-allow-single-pane") &&
              config.getBoolean("bc-layout-selector-single-pane") &&
              !config.getBoolean("bc-layout-restricted");
          break;
        } case TWO_PANE: {
          include = config.getBoolean("bc-layout-allow-two-pane") && 
              config.getBoolean(tabIndex == 0 ? "bc-layout-selector-two-pane-1" : "bc-layout-selector-two-pane-2");
          break;
        } case VERSE_BY_VERSE: {
          include = config.getBoolean("bc-layout-allow-verse-by-verse") && 
              config.getBoolean(tabIndex == 0 ? "bc-layout-selector-verse-by-verse-1" : "bc-layout-selector-verse-by-verse-2");
          break;
        } default: {
          break;
        }
      }
      if (include) {
        results.add(book);
      }
    }
    return results;
  }

  public boolean hasSearchQuery() {
    return StringUtils.isNotEmpty(searchQuery);
  }

  public boolean hasGlossaryWords() {
    boolean hasGlossaryWords = false;
    List<Book> books = getBooks();
    for (Book book : books) {
      if (book.hasGlossary()) {
        hasGlossaryWords = true;
        break;
      }
    }
    return hasGlossaryWords;
  }

  public List getBooksWithFlag() {
    List booksWithFlag = new ArrayList();
    List<Book> books = this.books;
    for (Book book : books) {
      if (book.hasFlag()) {
        booksWithFlag.add(book);
      }
    }
    return booksWithFlag;
  }

  /**
   * With a book collection in the reference only that book is searched. Otherwise a book holding
   * the chapter id must exist, and the chapter is then read from the current book.
   */
  public Chapter findChapterForReference(Bookmark queryReference) {
    boolean hasBookCode = queryReference.hasBookCollection();
    Chapter foundChapter = null;
    if (hasBookCode) {
      Book book = findBookByKey(queryReference.getBookCollection());
      if (book != null) {
        foundChapter = book.getChapter(queryReference.getBookId());
      }
    } else {
      Book book = findMatchingBook(queryReference.getBookId());
      if (book != null) {
        foundChapter = getCurrentBook().getChapter(queryReference.getBookId());
      }
    }
    return foundChapter;
  }

  /**
   * False when there are no chapters at all, so empty content does not count as all interactive.
   */
  public boolean allChaptersInteractive() {
    boolean areAllInteractive = true;
    boolean chapterFound = false;
    for (Book book : (List<Book>) books) {
      for (Chapter chapter : book.getChapters()) {
        chapterFound = true;
        areAllInteractive = chapter.isInteractive();
        if (!areAllInteractive) {
          break;
        }
      }
      if (!areAllInteractive) {
        break;
      }
    }
    return chapterFound && areAllInteractive;
  }

  /**
   * A chapter's "show-in-book-selector" setting decides when present; otherwise glossary chapters
   * follow the "book-show-glossary" feature and all other chapters count.
   */
  public int countBookChapters(Book book) {
    boolean showGlossary = getAppState().isFeatureEnabled("book-show-glossary");
    int count = 0;
    Iterable<Chapter> chapters = book.getChapters();
    for (Chapter chapter : chapters) {
      boolean enabled = true;
      if (chapter.isGlossary()) {
        enabled = showGlossary;
      }
      String code = chapter.getPreferences().getString("show-in-book-selector");
      if (StringUtils.toBoolean(code, enabled)) {
        count += 1;
      }
    }
    return count;
  }

  public boolean hasAnnotations() {
    return (annotations != null && !annotations.isEmpty());
  }

  /**
   * Lazily created notes, selection and annotations are emptied but kept, while bookmarks, share
   * settings, playback, the reading plan and the pending verse id are left as they are.
   */
  @Override
  public void reset() {
    super.reset();
    appState.clear();
    books.clear();
    bookIndex.clear();
    overrideChapter = null;
    currentVerse = null;
    previousVerse = null;
    searchQuery = "";
    tabs = null;
    tabList = null;
    pendingRefresh = false;
    passageState = null;
    if (this.annotations != null) {
      this.annotations.clear();
    }
    if (this.selection != null) {
      this.selection.clear();
    }
    if (this.studyNotes != null) {
      this.studyNotes.clear();
    }
  }

  public int countVerses(Chapter chapter) {
    List verses = getVersesForChapter(chapter);
    return (verses != null ? verses.size() : 0);
  }

  public boolean hasPlayback() {
    return (this.playback != null && !this.playback.isEmpty());
  }

  /**
   * Reuses the list stored on the chapter, loading it on first use; null only for a null chapter.
   */
  public List getVersesForChapter(Chapter chapter) {
    List verses = null;
    if (chapter != null) {
      verses = chapter.getVerseList();
      if (verses == null) {
        verses = loadChapterVerses(chapter);
      }
    }
    return verses;
  }

  public boolean hasStudyNotes() {
    return (this.studyNotes != null && !this.studyNotes.isEmpty());
  }

  public AppState getAppState() {
    return appState;
  }

  public boolean hasSecondaryItems() {
    return (this.secondaryItems != null && !this.secondaryItems.isEmpty());
  }

  public Notifications getNotifications() {
    return notifications;
  }

  /**
   * A book counts only when it has media and allows sharing audio or video.
   */
  public boolean canShareMedia() {
    boolean canShare = false;
    for (Book book : (List<Book>) getBooks()) {
      if ((book.hasMedia()) && (book.getPreferences().getBoolean("bc-allow-share-audio") ||
          book.getPreferences().getBoolean("bc-allow-share-video"))) {
        canShare = true;
        break;
      }
    }
    return canShare;
  }

  /**
   * Tab n shows the (n-1)th linked chapter, e.g. tab 2 shows linked chapter 1. The verse with the
   * same number is chosen, or the intro page for no verse or an intro. A linked chapter with a
   * single verse falls back to its default verse. With too few linked chapters the original
   * chapter and verse are kept.
   */
  public BookPageSelection getLocationAtTab(Book book, Chapter chapter,
      AudioSettings verse, int tabIndex) {
    BookPageSelection location;
    if (tabIndex != 0) {
      ChapterCollection chapters = book.getLinkedChapters(chapter);
      if (chapters != null && chapters.size() >= tabIndex) {
        Chapter tabbedChapter = chapters.get(tabIndex - 1);
        AudioSettings tabbedVerse = null;
        if (verse == null || verse.isIntro()) {
          if (tabbedChapter.hasIntroPage()) {
            tabbedVerse = tabbedChapter.getIntroduction();
          }
        } else {
          tabbedVerse = tabbedChapter.getVerse(verse.getNumber());
        }
        if (tabbedVerse == null && tabbedChapter.getVerses().size() == 1) {
          tabbedVerse = tabbedChapter.getDefaultVerse();
        }
        chapter = tabbedChapter;
        verse = tabbedVerse;
      }
    }
    location = new BookPageSelection(book, chapter, verse);
    return location;
  }

  /**
   * Only two-pane layout can give true: both panes must want a border, then the app's
   * "show-single-border-two-panes" setting and the user's "show-border" choice, which defaults to
   * on, must both allow it.
   */
  public boolean shouldShowBorder() {
    boolean showBorder = false;
    if (getAppState().hasBorder()) {
      if (getAppState().getLayoutMode() == LayoutMode.TWO_PANE) {
        boolean showBorder1 = shouldShowBorderAt(getCurrentLocation());
        boolean showBorder2 = shouldShowBorderAt(getSecondBookLocation());
        if (showBorder1 && showBorder2) {
          showBorder = getAppState().getSettings().getBoolean("show-single-border-two-panes");
        }
        if (showBorder) {
          showBorder = getAppState().getUserSettings().getBoolean("show-border", true);
        }
      }
    }
    return showBorder;
  }

  @Override
  public AppState getConfig() {
    return appState;
  }

  public Chapter findOverrideChapter(Chapter originalChapter) {
    Chapter overrideChapter = null;
    for (Book book : (List<Book>) getBooks()) {
      overrideChapter = book.findOverride(originalChapter);
      if (overrideChapter != null) {
        break;
      }
    }
    return overrideChapter;
  }

  public boolean hasVerseNumbers() {
    return getAppState().hasProperty("has-verse-numbers");
  }

  /**
   * Walks all content with a listener that flags any item whose path ends in "webm" in any case. A
   * one-element array carries the flag out because the inner class can only capture final locals.
   * Errors and items always return CONTINUE, so the walk never stops early.
   */
  public boolean hasWebmAudio() {
    final boolean[] hasWebm = new boolean[] { false };
    ContentListener findFileExtension = new ContentListener() {

      @Override
      public ResultCode onError(Object source, ContentPosition lastReference, IOException ex) {
        ResultCode result = ResultCode.CONTINUE;
        ContentItem item = (ContentItem)source;
        result = acceptError(item, lastReference, ex);
        return result;
      }

      @Override
      public ResultCode onItem(Object source, ContentPosition lastReference) {
        ResultCode result = ResultCode.CONTINUE;
        ContentItem item = (ContentItem)source;
        result = accept(item, lastReference);
        return result;
      }

      public ResultCode acceptError(ContentItem item, ContentPosition position, IOException ex) {
        ResultCode result = ResultCode.CONTINUE;
        return result;
      }

      public ResultCode accept(ContentItem item, ContentPosition lastReference) {
        ResultCode result = ResultCode.CONTINUE;
        String extension = StringUtils.getFileExtension(item.getPath());
        if (extension.equalsIgnoreCase("webm")) {
          hasWebm[0] = true;
        }
        return result;
      }
    };
    this.processContent(findFileExtension, new ContentSource());
    return hasWebm[0];
  }

  public Chapter getOverrideChapter() {
    return overrideChapter;
  }

  public void reloadPaneState() {
    AppState appState = getAppState();
    LayoutMode layout = appState.getLayoutMode();
    PaneState paneState = appState.getPaneStates().getPaneState(layout);
    applyPaneState(paneState);
  }

  /**
   * Falls back to the first loaded book while the panes are empty, and is null when there are no
   * books.
   */
  public Book getCurrentBook() {
    List tabs = getTabs();
    Book book = null;
    if (!tabs.isEmpty()) {
      book = (Book)getTabs().get(0);
    } else {
      book = getFirstBook();
    }
    return book;
  }

  public void resetSecondaryItems() {
    secondaryItems = new ArrayList();
  }

  public List getTabs() {
    if (tabs == null) {
      tabs = new ArrayList();
    }
    return tabs;
  }

  public int getTabIndex(int paneIndex) {
    return getAppState().getUserSettings().getInt("tab-index" + paneIndex, 0);
  }

  /**
   * Needs sharing turned on and a chapter that is neither non-biblical nor a song book; then any
   * channel that applies to a reference built from the book id, the chapter id and 1 makes it
   * available.
   */
  public boolean isAssistantAvailable(Book book, Chapter chapter) {
    boolean isAvailable = false;
    if (getShareSettings().isEnabled() && 
        !chapter.isNonBiblical() &&
        !chapter.isSongBook()) {
      List<ShareChannel> channels = getShareSettings().getChannels();
      for (ShareChannel channel : channels) {
        isAvailable = channel.appliesTo(new Bookmark(book.getId(), chapter.getId(), 1));
        if (isAvailable) {
          break;
        }
      }
    }
    return isAvailable;
  }

  public AudioSettings getCurrentVerse() {
    return currentVerse;
  }

  public AudioSettings getPreviousVerse() {
    return previousVerse;
  }

  public boolean hasPlans() {
    return getAppState().hasProperty("has-plans");
  }

  public boolean hasContents() {
    return getAppState().hasProperty("has-contents");
  }

  /**
   * The media source the item names; null when it names none the app has.
   */
  public MediaSource getMediaSource(ContentItem item) {
    return getAppState().getMediaSources().find(item.getSourceId());
  }

  /**
   * The folder of the shared audio collection that downloads are moved to, e.g. "Music/Reader".
   */
  public String getMediaStoreFolder() {
    return "Music/" + getAppName();
  }

  /**
   * Whether download locations are asked of the source's server in its fileset form (the app
   * setting "audio-fileset-api", on unless set to false) or in its plain form.
   */
  public boolean usesFilesetApi(MediaSource source) {
    return getAppState().getSettings().getBoolean("audio-fileset-api", true);
  }

  /**
   * The chapter setting "yes" or "no" overrides the app feature; any other value, or none, leaves
   * the feature's value.
   */
  public boolean isAudioGotoNextChapter(Chapter chapter) {
    AppState appState = getAppState();
    boolean gotoNext = appState.isFeatureEnabled("audio-goto-next-chapter");
    if (chapter != null) {
      String code = chapter.getPreferences().getString("audio-goto-next-chapter");
      if (code != null) {
        if (code.equals("yes")) {
          gotoNext = true;
        } else if (code.equals("no")) {
          gotoNext = false;
        }
      }
    }
    return gotoNext;
  }

  /**
   * With no current verse, the override chapter's intro page stands in when it has one; otherwise
   * null.
   */
  public AudioSettings getEffectiveVerse() {
    AudioSettings verse = getCurrentVerse();
    if (verse == null) {
      Chapter overrideChapter = getOverrideChapter();
      if (overrideChapter != null && overrideChapter.hasIntroPage()) {
        verse = overrideChapter.getIntroduction();
      }
    }
    return verse;
  }

  public boolean isGotoNextChapter(Chapter chapter) {
    return isAudioGotoNextChapter(chapter);
  }

  public Selection getSelection() {
    if (this.selection == null) {
      this.selection = new Selection();
    }
    return this.selection;
  }

  /**
   * Compares case-insensitively against every book id, so "c01" and "C01" count as the same key.
   */
  public boolean isKeyUsed(String key) {
    boolean isKeyUsed = false;
    if (StringUtils.isNotEmpty(key)) {
      List<Book> books = this.books;
      for (Book book : books) {
        if (book.getId().equalsIgnoreCase(key)) {
          isKeyUsed = true;
          break;
        }
      }
    }
    return isKeyUsed;
  }

  public Tab getTab(int tabIndex) {
    Tab tab = null;
    if (tabList != null && tabIndex >= 0 && tabIndex < tabList.size()) {
      tab = tabList.get(tabIndex);
    }
    return tab;
  }

  /**
   * The intro page reads "show-border-intro" and other pages read "show-border"; "yes" or "true"
   * turns the border on, "no" or "false" turns it off, and anything else keeps the default.
   */
  public boolean readBorderSetting(Chapter chapter, AudioSettings verse) {
    boolean showBorder = getSettingBorderDefault();

    if (chapter != null) {
      boolean isIntro = verse != null && verse.isIntro();
      String code = (isIntro ? "show-border-intro" : "show-border");
      String value = chapter.getPreferences().getString(code);
      if (StringUtils.isNotEmpty(value)) {
        boolean yes = (value.equals("yes") || value.equals("true"));
        boolean no = (value.equals("no") || value.equals("false"));
        if (yes) {
          showBorder = true;
        } else if (no) {
          showBorder = false;
        }
      }
    }
    return showBorder;
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  public boolean shouldShowBorderAt(BookPageSelection location) {
    return readBorderSetting(location.getChapter(), location.getPage());
  }

  /**
   * On the last verse of a chapter with swiping between books on, playback continues only if
   * "audio-goto-next-book" is on, whatever the chapter setting. Otherwise the chapter's go-to-next
   * rule picks continue or stop.
   */
  public RepeatModeCode getRepeatMode(Chapter chapter,
      AudioSettings verse) {
    RepeatModeCode mode = RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    if (isLastVerse(chapter, verse) && getAppState().isFeatureEnabled("book-swipe-between-books")) {
      if (getAppState().isFeatureEnabled("audio-goto-next-book")) {
        mode = RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
      }
    } else if (isAudioGotoNextChapter(chapter)) {
      mode = RepeatModeCode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    }
    return mode;
  }

  public boolean isDirty() {
    return pendingRefresh;
  }

  /**
   * Returns an empty string unless links are enabled, the reference is shareable with a key and a
   * domain value exists. The key's "|" separators become "/", e.g. key "C01|JHN|3" adds
   * "?ref=C01/JHN/3".
   */
  public String getShareLink(Bookmark reference) {
    LinkConfig config = getAppState().getLinkConfig();
    String link = "";
    if (config.isEnabled() && reference != null && reference.isShareable()) {
      String key = reference.getKey();
      if (StringUtils.isNotEmpty(key)) {
        LinkDomain domain = config.getDomains().find(LinkKey.BRANCH_LINK_DOMAIN);
        if (domain != null) {
          link = domain.getValue();
        }
        if (StringUtils.isNotEmpty(link)) {
          link += "?ref=" + key.replace("|", "/");
        }
      }
    }
    return link;
  }

  public boolean hasSelectionValue() {
    return (this.selection != null && this.selection.getSelected() != null);
  }

  /**
   * Adds one translated reason for each active source: verse of the day, which also needs
   * scripture, daily reminders and push notifications.
   */
  @Override
  public List getNotificationReasons() {
    List reasons = new ArrayList();
    Preferences config = getConfig().getSettings();
    boolean votdEnabled = config.getBoolean("verse-of-the-day") && getAppState().hasScripture();
    if (votdEnabled) {
      reasons.add(translate("Notification_Reason_Verse_Of_The_Day"));
    }
    boolean dailyReminderEnabled = config.getBoolean("daily-reminder");
    if (dailyReminderEnabled) {
      reasons.add(translate("Notification_Reason_Daily_Reminders"));
    }
    if (getAppState().getPushNotifications().isEnabled()) {
      reasons.add(translate("Notification_Reason_Push_Notifications"));
    }
    return reasons;
  }
  
  /**
   * Collects the tokens of verses first to last, tracking the number from each "v" marker's
   * leading digits; tokens before the first marker count as verse 1. When the run starts, the
   * token just before it is added first if it is a paragraph, poetry or list block marker, so the
   * text keeps its block. E.g. first=2, last=3 starts with the paragraph marker before verse 2
   * when there is one.
   */
  public TokenRun getVerseRange(AudioSettings verse, int first, int last) {
    TokenRun run = new TokenRun();
    int vNum = 1;
    Token previousToken = null;
    List<Token> tokens = verse.getTokens();
    for (Token token : tokens) {
      if (token.getMarker().equals("v")) {
        vNum = Integer.parseInt(StringUtils.getLeadingDigits(token.getText(), 0));
      }
      if (vNum >= first && vNum <= last) {
        if (previousToken != null && run.isEmpty()) {
          if (!previousToken.isCharacterStyle()) {
            AbstractCollection types = MarkupType.getBlockTypes(getAppState().getStyles().get(previousToken.getMarker()));
            if (types.contains(BlockType.PARAGRAPH) ||
                types.contains(BlockType.POETRY) ||
                types.contains(BlockType.LIST)) {
              run.add(previousToken);
            }
          }
        }
        run.add(token);
      }
      previousToken = token;
    }
    return run;
  }

  /**
   * Compares by identity with the last entry of the chapter's verse list, so an equal but separate
   * verse object does not count.
   */
  public boolean isLastVerse(Chapter chapter, AudioSettings verse) {
    List verses = getVersesForChapter(chapter);
    return (verses != null && !verses.isEmpty() && verse == verses.get(verses.size() - 1));
  }

  public PlanProgress getReadingPlan() {
    return readingPlan;
  }

  public void setReadingPlan(PlanProgress readingPlan) {
    this.readingPlan = readingPlan;
  }

  /**
   * Active means a plan is set, not closed and has a current item.
   */
  public boolean hasActivePlan() {
    return (readingPlan != null && !readingPlan.isClosed() && readingPlan.getCurrentItem() != null);
  }

  /**
   * The Bloom player's back button leads back to the list of books, so it shows only when there
   * is more than one.
   */
  public boolean showBloomBackButton() {
    return books.size() > 1;
  }

  /**
   * The element (e.g. a verse) the next page shown should scroll to, or null.
   */
  public String getPendingVerseId() {
    return pendingVerseId;
  }

  public void setPendingVerseId(String verseId) {
    pendingVerseId = verseId;
  }

  private File getStateFile() {
    return new File(BaseSession.getRootPath(), "session-state.properties");
  }

  /**
   * Writes the reading plan's progress (current item, completed items, closed) to the root
   * folder; loadState() reads it back.
   */
  public void saveState() {
    // Nothing is written without a plan or a root folder.
    if (readingPlan == null || StringUtils.isEmpty(BaseSession.getRootPath())) {
      return;
    }
    List<PlanItem> items = readingPlan.getPlan().getItems();
    StringBuilder completed = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isCompleted()) {
        // Completed items are stored as space-separated positions, e.g. "0 2 5".
        completed.append(i).append(' ');
      }
    }
    Properties state = new Properties();
    state.setProperty("plan", readingPlan.getPlan().getId());
    // The current item is stored by its position, which is -1 when it is not in the plan;
    // loadState ignores negative values.
    state.setProperty("plan-current", String.valueOf(items.indexOf(readingPlan.getCurrentItem())));
    state.setProperty("plan-completed", completed.toString().trim());
    state.setProperty("plan-closed", String.valueOf(readingPlan.isClosed()));
    try (Writer out = new FileWriter(getStateFile())) {
      state.store(out, null);
    } catch (IOException e) {
      // The progress stays in memory.
    }
  }

  /**
   * Restores the progress saved for the same plan; nothing happens when there is none.
   */
  public void loadState() {
    File file = getStateFile();
    if (readingPlan == null || StringUtils.isEmpty(BaseSession.getRootPath()) || !file.isFile()) {
      return;
    }
    Properties state = new Properties();
    try (Reader in = new FileReader(file)) {
      state.load(in);
    } catch (IOException e) {
      return;
    }
    // Progress saved for another plan id is ignored, so switching plans does not carry old marks
    // over.
    if (!readingPlan.getPlan().getId().equals(state.getProperty("plan"))) {
      return;
    }
    List<PlanItem> items = readingPlan.getPlan().getItems();
    // Saved positions only mark items completed and never clear them, and positions at or beyond
    // the item count are skipped.
    for (String index : StringUtils.split(state.getProperty("plan-completed", ""), ' ')) {
      int i = StringUtils.parseInt(index);
      if (StringUtils.isNotEmpty(index) && i < items.size()) {
        items.get(i).setCompleted(true);
      }
    }
    int current = StringUtils.parseInt(state.getProperty("plan-current"));
    if (current >= 0 && current < items.size()) {
      readingPlan.setCurrentItem(items.get(current));
    }
    // Closing happens last, after the completed items and current item are restored.
    if (Boolean.parseBoolean(state.getProperty("plan-closed"))) {
      readingPlan.close();
    }
  }
}
