/*
 * Application class that builds the whole reading session at start. onCreate reads the app.json
 * asset as JSON, makes a ReadingSession of the kind named by "type", and takes the AppState from
 * it. It then fills that state in a fixed order: settings, styles, fonts, images and media sources
 * first, then books with their chapters, pages and audio, then the contents screens, and last the
 * saved annotations. A missing required key or a bad file stops start-up with an
 * IllegalStateException. Only after loading succeeds are the Localizer and the audio download
 * manager set up. The class also hands out the database helper and audio exporter, created on
 * first use, and relays the host activity and search screen that other code sets.
 */
package app;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import app.builder.BaseSession;
import app.chapter.BaseFragment;
import app.chapter.SearchBaseFragment;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import app.search.SearchOptions;
import app.shell.PermissionUtils;
import assistant.ShareChannel;
import assistant.ShareSettings;
import audio.download.AudioDownloadManager;
import audio.download.Config;
import audio.download.PathResolver;
import colors.ConcordanceEntry;
import colors.IndexedItem;
import config.AppState;
import config.Preferences;
import config.Tab;
import content.ContentItem;
import content.MediaSource;
import content.SourceType;
import contents.Contents;
import contents.ContentsIndex;
import contents.ContentsItem;
import core.AnnotationSaver;
import links.LinkDomain;
import links.LinkKey;
import markup.BlockType;
import markup.MarkupType;
import plans.Plan;
import plans.PlanItem;
import plans.PlanProgress;
import quiz.Quiz;
import quiz.QuizAnswer;
import quiz.QuizQuestion;
import rules.ConditionRule;
import rules.RuleType;
import reading.TrackSettings;
import media.AudioExporter;
import styles.Localization;
import text.FontFace;
import util.Localizer;

/**
 * The Application: loads the app's content at start.
 */
public class AppContext extends Application {
    /**
     * The asset read at start, also named in the start-up error message.
     */
    private static final String DEFINITION = "app.json";

    /**
     * Taken from the session rather than built alone, so the loaders and the session share one
     * state.
     */
    private AppState appState;
    private ReadingSession readingSession;
    private DbHelper dbHelper;
    private AudioExporter audioExporter;
    /**
     * Set and cleared from outside; getConfig and getShownFragment read through it and give null
     * while it is unset.
     */
    private app.main.AppContext host;
    private SearchBaseFragment searchBaseFragment;
    private AudioDownloadManager audioDownloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // readAsset returns the whole asset as text, and the JSONObject constructor throws
            // JSONException if that text is not a JSON object.
            JSONObject definition = new JSONObject(readAsset(DEFINITION));
            // The session's kind comes from the required "type" key; if the key is missing,
            // getString throws and start-up stops.
            readingSession = new ReadingSession(app.builder.AppContext.fromCode(definition.getString("type")));
            appState = readingSession.getAppState();
            // loadConfig runs before loadBooks, so the settings, styles and media sources it adds
            // are in place before any book is read.
            loadConfig(appState, definition);
            loadBooks(readingSession, definition);
            // The "contents" screens are required and go into the index of the state's content
            // source.
            loadContents(appState.getContentSource().getIndex(), definition.getJSONObject("contents"));
            // Saved annotations are read only after the books and contents exist.
            new AnnotationSaver(this, readingSession).loadAnnotations();
        } catch (IOException | JSONException e) {
            // Only IOException and JSONException are caught here; the cause is kept. Other
            // exceptions, such as an IllegalArgumentException from an enum lookup, pass straight
            // through.
            throw new IllegalStateException("Cannot read the app definition " + DEFINITION, e);
        }
        // Reached only when loading succeeded, so the shared Localizer is handed a filled session.
        Localizer.INSTANCE.setSession(readingSession);
        audioDownloadManager = new AudioDownloadManager(this, readingSession, new PermissionUtils(this),
                new PathResolver(this));
        // Called straight after construction, once the session's books and pages exist.
        audioDownloadManager.restoreDownloads();
    }

    public AppState getAppState() {
        return appState;
    }

    public ReadingSession getReadingSession() {
        return readingSession;
    }

    /**
     * The host activity's audio player, null while there is no host.
     */
    public Config getConfig() {
        // Null while no host is set.
        return host != null ? host.getAudioPlayer() : null;
    }

    public AudioDownloadManager getAudioDownloadManager() {
        return audioDownloadManager;
    }

    public DbHelper getDbHelper() {
        // Created on the first call; later calls return the same helper.
        if (dbHelper == null) {
            dbHelper = new DbHelper(this);
        }
        return dbHelper;
    }

    public AudioExporter getAudioExporter() {
        // Created on the first call and reused after that.
        if (audioExporter == null) {
            audioExporter = new AudioExporter();
        }
        return audioExporter;
    }

    /**
     * The host activity until it finishes, else null.
     */
    public Object getHost() {
        // Declared as Object, so callers must cast it to use it as the host.
        return host;
    }

    public void setHost(app.main.AppContext host) {
        this.host = host;
    }

    /**
     * Forgets a download location fetched from the server, so that it is asked for again.
     */
    public void releaseUrl(String url) {
        // Walks every page segment of every book; the cast gives the loop its Book element type.
        for (Book book : (Iterable<Book>) readingSession.getBooks()) {
            for (Chapter chapter : book.getChapters()) {
                for (Segment segment : chapter.getSegments()) {
                    // A null url matches nothing. Every segment whose remote path equals the url
                    // is cleared, not only the first one.
                    if (url != null && url.equals(segment.getContentItem().getRemotePath())) {
                        segment.getContentItem().setRemotePath(null);
                    }
                }
            }
        }
    }

    /**
     * The search screen that is open, null when none is.
     */
    public SearchBaseFragment getSearchBaseFragment() {
        return searchBaseFragment;
    }

    public void setSearchBaseFragment(SearchBaseFragment fragment) {
        searchBaseFragment = fragment;
    }

    /**
     * The screen the host activity shows, null while there is none.
     */
    public BaseFragment getShownFragment() {
        Object shown = host != null ? host.getShownFragment() : null;
        // Both a missing host and a shown screen that is not a BaseFragment give null.
        return shown instanceof BaseFragment ? (BaseFragment) shown : null;
    }

    /**
     * The file names that the server gave for pages, by page key; read back at start.
     */
    public SharedPreferences getFileNames() {
        // A private preferences file named "audio-files". loadBooks reads each page's saved file
        // name from it under the page's Bookmark key.
        return getSharedPreferences("audio-files", MODE_PRIVATE);
    }

    /**
     * Fills the state from the app definition: settings, theme colours, text styles, fonts (each
     * family with its faces and their files), interface languages, images and items.
     */
    public void loadConfig(AppState state, JSONObject definition) throws JSONException {
        // The "settings" object is required, and each of its values is stored as a string setting
        // under its own key.
        JSONObject settings = definition.getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            state.putSetting(key, settings.getString(key));
        }

        JSONObject colors = definition.getJSONObject("colors");
        for (Iterator<String> names = colors.keys(); names.hasNext(); ) {
            String name = names.next();
            // Each colour name maps to an object of theme name to value, and the name gets one
            // entry with one reference per theme.
            JSONObject byTheme = colors.getJSONObject(name);
            ConcordanceEntry entry = state.getContentSource().addEntry(name);
            for (Iterator<String> themes = byTheme.keys(); themes.hasNext(); ) {
                String theme = themes.next();
                entry.addReference(theme, byTheme.getString(theme));
            }
        }

        JSONObject styles = definition.getJSONObject("styles");
        for (Iterator<String> names = styles.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject properties = styles.getJSONObject(name);
            // Each style becomes a Localization named after the style, with all its properties
            // stored as strings.
            Localization style = new Localization(name);
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                style.put(key, properties.getString(key));
            }
            state.getDictionary().add(style);
        }
        // Only a positive body font size is applied; zero or less leaves the font size as it is.
        if (state.getIntValue("body", "font-size") > 0) {
            state.setFontSize(state.getIntValue("body", "font-size"));
        }

        JSONArray fonts = definition.getJSONArray("fonts");
        for (int i = 0; i < fonts.length(); i++) {
            JSONObject font = fonts.getJSONObject(i);
            // Each family goes into the fonts, the text styles and the font selection, and then
            // each of its faces is added to the selection.
            FontFace face = new FontFace(font.getString("family"));
            state.getFonts().add(face);
            state.getTextStyles().add(face);
            state.getFontSelection().add(face.getFamily());
            JSONArray faces = font.getJSONArray("faces");
            for (int j = 0; j < faces.length(); j++) {
                JSONObject entry = faces.getJSONObject(j);
                // Weight and style default to "normal", but "file" is required. For example,
                // {"file":"a.ttf"} in family F gives the face (F, "normal", "normal", "a.ttf").
                state.getSelection().add(new FontFace(face.getFamily(), entry.optString("weight", "normal"),
                        entry.optString("style", "normal"), entry.getString("file")));
            }
        }

        JSONArray languages = definition.getJSONArray("interface-languages");
        for (int i = 0; i < languages.length(); i++) {
            state.addInterfaceLanguage(languages.getString(i));
        }

        JSONObject images = definition.getJSONObject("images");
        for (Iterator<String> slots = images.keys(); slots.hasNext(); ) {
            String slot = slots.next();
            JSONArray files = images.getJSONArray(slot);
            for (int i = 0; i < files.length(); i++) {
                // Every slot named in the definition must already have a list in the state's
                // images, because the files are appended to that existing list.
                state.getImages().get(slot).add(files.getString(i));
            }
        }

        JSONArray items = definition.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // "id" and "enabled" are both required for every item.
            state.addItemWithState(item.getString("id"), item.getBoolean("enabled"));
        }

        // An optional section: putAll does nothing when it is absent.
        putAll(state.getLayoutSettings(), definition.optJSONObject("layout-settings"));
        JSONObject border = definition.optJSONObject("border");
        if (border != null) {
            for (Iterator<String> keys = border.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The border values go into the list config that the state returns.
                state.getListConfigLazy().put(key, border.getString(key));
            }
        }
        JSONArray searchOptions = definition.optJSONArray("search-options");
        // The null test sits in the loop condition, so an absent array skips the loop.
        for (int i = 0; searchOptions != null && i < searchOptions.length(); i++) {
            JSONObject options = searchOptions.getJSONObject(i);
            state.getSearchOptionsList().add(new SearchOptions(options.getString("id"), options.getString("language")));
        }
        JSONArray sources = definition.optJSONArray("media-sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            // A missing "url" gives an empty string from optString, and "type" is turned into a
            // source type by its code.
            MediaSource mediaSource = new MediaSource(source.getString("id"),
                    SourceType.fromCode(source.getString("type")), source.optString("url"));
            // Every media source gets the same settings object from the state.
            mediaSource.setSettings(state.getSettings());
            // A missing "key" or "fileset" becomes an empty string.
            mediaSource.setApi(source.optString("key"), source.optString("fileset"));
            state.getMediaSources().add(mediaSource);
        }
    }

    /**
     * Fills the session from the app definition: the reading features and properties, book
     * settings, text markers, links, tabs, the assistant, translations, and the books with their
     * chapters and pages. Books without an id get codes, then the panes of the layout open.
     */
    public void loadBooks(ReadingSession session, JSONObject definition) throws JSONException {
        AppState state = session.getAppState();
        // The root path lives in a static field of BaseSession, so it is set to the app's files
        // folder before any book is added, for all sessions.
        BaseSession.setRootPath(getFilesDir().getPath());
        // "features" and "book-settings" are read with getJSONObject, so unlike the optional
        // sections they must be present.
        putAll(state.getFeatures(), definition.getJSONObject("features"));
        putAll(state.getBookSettings(), definition.getJSONObject("book-settings"));
        JSONArray properties = definition.getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            state.getProperties().add(properties.getString(i));
        }

        JSONObject markup = definition.getJSONObject("markup");
        for (Iterator<String> markers = markup.keys(); markers.hasNext(); ) {
            String marker = markers.next();
            MarkupType type = new MarkupType();
            JSONArray blocks = markup.getJSONArray(marker);
            for (int i = 0; i < blocks.length(); i++) {
                // Names are upper-cased with Locale.ROOT, so lower-case names in the file match
                // the enum constants whatever the device's locale. An unknown name makes valueOf
                // throw IllegalArgumentException, which onCreate does not catch.
                type.addBlockType(BlockType.valueOf(blocks.getString(i).toUpperCase(Locale.ROOT)));
            }
            // One MarkupType per marker name, holding its block types in file order.
            state.getStyles().put(marker, type);
        }

        JSONObject links = definition.getJSONObject("links");
        state.getLinkConfig().setEnabled(links.getBoolean("enabled"));
        JSONObject domains = links.getJSONObject("domains");
        for (Iterator<String> keys = domains.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Domain keys are passed to valueOf as they are, without upper-casing, so they must
            // match a LinkKey constant exactly.
            state.getLinkConfig().getDomains().add(new LinkDomain(LinkKey.valueOf(key), domains.getString(key)));
        }
        state.getPushNotifications().setEnabled(definition.getBoolean("push-notifications"));

        JSONArray tabs = definition.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) {
            state.getTabList().addTab(new Tab(tabs.getString(i)));
        }
        // The "assistant" section is required, and it fills both the session's share settings and
        // the state's prompt settings.
        loadAssistant(session.getShareSettings(), state, definition.getJSONObject("assistant"));

        JSONObject translations = definition.getJSONObject("translations");
        for (Iterator<String> keys = translations.keys(); keys.hasNext(); ) {
            String key = keys.next();
            session.addTranslation(key, translations.getString(key));
        }

        JSONArray books = definition.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject entry = books.getJSONObject(i);
            // The book is created by the session from its "path", and the names, abbreviations,
            // settings and chapters below are added to it.
            Book book = session.addBook(entry.getString("path"));
            JSONArray names = entry.getJSONArray("names");
            for (int j = 0; j < names.length(); j++) {
                book.getNames().add(names.getString(j));
            }
            JSONArray abbreviations = entry.getJSONArray("abbreviations");
            for (int j = 0; j < abbreviations.length(); j++) {
                book.getAbbreviations().add(abbreviations.getString(j));
            }
            putAll(book.getPreferences(), entry.optJSONObject("settings"));
            JSONObject metadata = entry.optJSONObject("metadata");
            if (metadata != null) {
                for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    book.getMetadata().put(key, metadata.getString(key));
                }
            }
            JSONArray chapters = entry.getJSONArray("chapters");
            for (int j = 0; j < chapters.length(); j++) {
                // Main chapters and linked chapters are read by the same loadChapter and are kept
                // apart only by the add method used.
                book.addChapter(loadChapter(chapters.getJSONObject(j)));
            }
            JSONArray linked = entry.optJSONArray("linked");
            for (int j = 0; linked != null && j < linked.length(); j++) {
                book.addLinkedChapter(loadChapter(linked.getJSONObject(j)));
            }
        }
        // Runs once every book is added and before the loop below, which builds file-name keys
        // from book ids.
        session.assignBookCodes();
        for (Book book : (Iterable<Book>) session.getBooks()) {
            for (Chapter chapter : book.getChapters()) {
                for (Segment segment : chapter.getSegments()) {
                    MediaSource source = session.getMediaSource(segment.getContentItem());
                    if (source != null) {
                        // A chapter records the source type of each of its pages whose media
                        // source the session can find.
                        chapter.addSourceType(source.getSourceType());
                    }
                    // The key is built from book id, chapter id and page number. A saved name
                    // replaces the file name given in the definition, and a missing one leaves it
                    // unchanged.
                    String fileName = getFileNames().getString(new Bookmark(book.getId(), chapter.getId(), segment.getNumber()).getKey(), null);
                    if (fileName != null) {
                        segment.getContentItem().setFileName(fileName);
                    }
                }
            }
        }
        // The plan is read after the books exist, since its items refer to them.
        loadReadingPlan(session, definition.optJSONObject("reading-plan"));
        for (Book book : (Iterable<Book>) session.getBooks()) {
            // Each book gets one indexed item, in the order the session returns books.
            state.getIndexedItems().add(new IndexedItem(book.getId()));
        }
        // The panes reopen last, once books, codes and the plan are in place.
        session.reloadPaneState();
    }

    /**
     * Page 0 is the "intro", if any; the "pages" are numbered from 1, and "audio" gives their
     * media files.
     */
    private Chapter loadChapter(JSONObject entry) throws JSONException {
        // A missing "collection" gives an empty string.
        Chapter chapter = new Chapter(entry.getString("id"), entry.optString("collection"));
        chapter.setName(entry.getString("name"));
        putAll(chapter.getPreferences(), entry.optJSONObject("settings"));
        if (entry.has("intro")) {
            chapter.addPage(new AudioSettings(0, entry.getString("intro")));
        }
        JSONArray pages = entry.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            // Pages are numbered from their place in the array; for example, ["a","b"] become
            // pages 1 and 2, after an intro page 0 if there is one.
            chapter.addPage(new AudioSettings(i + 1, pages.getString(i)));
        }
        JSONArray audio = entry.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            // Each segment is built with its chapter, because the segment id includes the chapter
            // id.
            chapter.addSegment(loadSegment(chapter, audio.getJSONObject(i)));
        }
        JSONArray resources = entry.optJSONArray("resources");
        for (int i = 0; resources != null && i < resources.length(); i++) {
            chapter.getResources().add(resources.getString(i));
        }
        JSONObject quiz = entry.optJSONObject("quiz");
        if (quiz != null) {
            // The lock defaults to "none" and is upper-cased to find the RuleType; the rule is
            // made with an empty second argument.
            chapter.setCondition(new ConditionRule(RuleType.valueOf(quiz.optString("lock", "none").toUpperCase(Locale.ROOT)), ""));
            // The quiz is handed the chapter's own condition object, so both refer to the same
            // lock.
            chapter.setQuiz(loadQuiz(chapter.getCondition(), quiz));
        }
        return chapter;
    }

    private Quiz loadQuiz(ConditionRule lock, JSONObject entry) throws JSONException {
        Quiz quiz = new Quiz(lock);
        // A missing flag gives false.
        quiz.setSinglePage(entry.optBoolean("single-page"));
        quiz.setFeedbackAudio(entry.optString("right-audio"), entry.optString("wrong-audio"));
        putAll(quiz.getSettings(), entry.optJSONObject("settings"));
        JSONArray questions = entry.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.getJSONObject(i);
            QuizQuestion question = new QuizQuestion(item.getString("text"), item.optString("audio"), item.optString("explanation"));
            JSONArray answers = item.getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                JSONObject answer = answers.getJSONObject(j);
                // An answer without "correct" counts as not correct, and its missing audio,
                // explanation and feedback audio become empty strings.
                question.addAnswer(new QuizAnswer(answer.getString("text"), answer.optBoolean("correct"),
                        answer.optString("audio"), answer.optString("explanation"), answer.optString("feedback-audio")));
            }
            quiz.addQuestion(question);
        }
        return quiz;
    }

    /**
     * Items are references in the form "C01|MAT|1", or null for a step with nothing to read. The
     * progress saved before is restored.
     */
    private void loadReadingPlan(ReadingSession session, JSONObject entry) throws JSONException {
        // Without a plan, none is set and no saved progress is read.
        if (entry != null) {
            Plan plan = new Plan(entry.getString("id"));
            JSONArray items = entry.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // isNull checks for a JSON null, so such an entry becomes an item with a null
                // bookmark rather than a bookmark parsed from text.
                plan.getItems().add(new PlanItem(items.isNull(i) ? null : new Bookmark(items.getString(i))));
            }
            session.setReadingPlan(new PlanProgress(plan));
            // Called after the plan is set, so the saved state is restored into this plan's
            // progress.
            session.loadState();
        }
    }

    /**
     * The media of a page: its source, its file name if known before download (and an
     * alternate), its length in milliseconds and its timed ranges ([label, start, end], end 0
     * for open).
     */
    private Segment loadSegment(Chapter chapter, JSONObject entry) throws JSONException {
        ContentItem item = new ContentItem();
        // A missing "file" stays null, unlike a missing "alternate", which becomes an empty
        // string.
        item.setFileName(entry.optString("file", null));
        item.setAlternateFileName(entry.optString("alternate"));
        item.setSourceId(entry.getString("source"));
        int number = entry.getInt("page");
        // The segment id is the chapter id, a dot and the page number; for example, chapter "C01"
        // with page 3 gives "C01.3".
        Segment segment = new Segment(chapter.getId() + "." + number, number, item);
        // A missing duration gives 0.
        segment.setDuration(entry.optLong("duration"));
        JSONArray track = entry.optJSONArray("track");
        for (int i = 0; track != null && i < track.length(); i++) {
            JSONArray range = track.getJSONArray(i);
            // Each range is read by position; for example, ["a", 1200, 3400] gives label "a",
            // start 1200 and end 3400. An array with fewer than three values throws JSONException.
            segment.getTrack().add(new TrackSettings(range.getString(0), range.getInt(1), range.getInt(2)));
        }
        return segment;
    }

    private void loadAssistant(ShareSettings share, AppState state, JSONObject entry) throws JSONException {
        // "enabled", "tab", "system-prompt" and "prompt-id" are all required.
        share.setEnabled(entry.getBoolean("enabled"));
        share.setTabId(entry.getString("tab"));
        share.setSystemPrompt(entry.getString("system-prompt"));
        state.getPromptSettings().setPromptId(entry.getString("prompt-id"));
        JSONObject prompts = entry.getJSONObject("prompts");
        for (Iterator<String> types = prompts.keys(); types.hasNext(); ) {
            String type = types.next();
            // App-wide prompts are stored by type; each channel can add its own below.
            share.setPrompt(type, prompts.getString(type));
        }
        JSONArray channels = entry.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject item = channels.getJSONObject(i);
            ShareChannel channel = new ShareChannel(item.getString("id"));
            JSONArray bookIds = item.getJSONArray("books");
            for (int j = 0; j < bookIds.length(); j++) {
                // The books the channel covers are kept by id, in file order.
                channel.getBookIds().add(bookIds.getString(j));
            }
            JSONObject channelPrompts = item.optJSONObject("prompts");
            if (channelPrompts != null) {
                for (Iterator<String> types = channelPrompts.keys(); types.hasNext(); ) {
                    String type = types.next();
                    // Channel prompts are optional and are stored on the channel, not on the share
                    // settings.
                    channel.setPrompt(type, channelPrompts.getString(type));
                }
            }
            share.getChannels().add(channel);
        }
    }

    /**
     * The contents screens by id: a title and items of a type ("screen", "reference", "other" or
     * "web") with the screen, reference key or web address per language they open, and the
     * feature they need, if any.
     */
    private void loadContents(ContentsIndex index, JSONObject screens) throws JSONException {
        for (Iterator<String> ids = screens.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject screen = screens.getJSONObject(id);
            Contents contents = new Contents(id, screen.getString("title"));
            JSONArray items = screen.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // The type is upper-cased and prefixed, so "web" looks up LINK_TO_WEB; an unknown
                // type makes valueOf throw IllegalArgumentException.
                ContentsItem item = new ContentsItem(ContentsItem.Type.valueOf(
                        "LINK_TO_" + entry.getString("type").toUpperCase(Locale.ROOT)), entry.getString("title"));
                // The null default keeps an absent screen, reference or feature as null rather
                // than an empty string.
                item.setScreen(entry.optString("screen", null));
                item.setReference(entry.optString("reference", null));
                item.setFeature(entry.optString("feature", null));
                JSONObject link = entry.optJSONObject("link");
                if (link != null) {
                    for (Iterator<String> codes = link.keys(); codes.hasNext(); ) {
                        String code = codes.next();
                        // One link is added per language code, with that code's value.
                        item.getLink().add(code, link.getString(code));
                    }
                }
                contents.getItems().add(item);
            }
            // Each screen is added to the index under the id taken from its key.
            index.add(contents);
        }
    }

    /**
     * A null object adds nothing, so optional sections can be passed straight in; every value is
     * read with getString and stored as a string.
     */
    private static void putAll(Preferences preferences, JSONObject values) throws JSONException {
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                preferences.putString(key, values.getString(key));
            }
        }
    }

    private String readAsset(String name) throws IOException {
        StringBuilder text = new StringBuilder();
        // Decodes the asset as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so each line gets '\n' back, and the text always
                // ends with a newline unless the asset is empty.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
