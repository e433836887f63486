package config;

import app.builder.AppContext;
import app.search.SearchOptionsList;
import app.builder.ConfigSource;
import audio.RepeatModeCode;
import colors.Concordance;
import colors.ItemList;
import content.MediaSourceList;
import layout.LayoutMode;
import markup.MarkupType;
import notifications.PushNotifications;
import media.SelectorUtils;
import styles.CssRule;
import styles.Localization;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The configuration the app runs with.
 */
public class AppState extends ConfigSource {
    /**
     * Zoom bounds returned by getMinZoom and getMaxZoom, from 10 to 30.
     */
    private static final int MIN_ZOOM = 10;
    private static final int MAX_ZOOM = 30;

    private Concordance concordance;
    private Preferences features;
    private Set<String> properties;
    private Preferences bookSettings;
    private Preferences userSettings;
    private PromptSettings promptSettings;
    private PaneStates paneStates;
    private ItemList indexedItems;
    private TabList tabList;
    private PushNotifications pushNotifications;
    private Map<String, MarkupType> styles;
    private LayoutMode layoutMode;
    private RepeatModeCode repeatMode;
    private boolean verseHighlightingPending;
    private Preferences layoutSettings;
    private SearchOptionsList searchOptionsList;
    private MediaSourceList mediaSources;

    /**
     * The app type is set first. clear then builds every field, so none is null once constructed.
     */
    public AppState(AppContext appType) {
        setAppType(appType);
        clear();
    }

    /**
     * Replaces every object with a new, empty one. Objects handed out earlier are not reset and
     * stop being this state's.
     */
    public void clear() {
        initialize();
        // A new, empty "words" table replaces the concordance. See bindSource.
        bindSource(new Concordance("words"));
        features = new Preferences();
        properties = new HashSet<>();
        bookSettings = new Preferences();
        userSettings = new Preferences();
        promptSettings = new PromptSettings();
        paneStates = new PaneStates();
        indexedItems = new ItemList();
        tabList = new TabList();
        pushNotifications = new PushNotifications();
        styles = new HashMap<>();
        layoutMode = LayoutMode.SINGLE_PANE;
        // Defaults: single pane, and stop at the end of the page.
        repeatMode = RepeatModeCode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        layoutSettings = new Preferences();
        searchOptionsList = new SearchOptionsList();
        mediaSources = new MediaSourceList();
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public int getMinZoom() {
        return MIN_ZOOM;
    }

    /**
     * The word concordance is built separately from the colour table.
     */
    @Override
    public void bindSource(Concordance data) {
        // Stored only here, without passing the table to the superclass.
        this.concordance = data;
    }

    public Concordance getConcordance() {
        return concordance;
    }

    public Preferences getFeatures() {
        return features;
    }

    public boolean isFeatureEnabled(String name) {
        return features.getBoolean(name);
    }

    /**
     * Words of Jesus ("span.wj") are coloured only while the feature is on and the user's
     * red-letters setting, by default the feature's show-red-letters, is on.
     */
    public boolean showsRedLetters() {
        // For example, with the feature on, no user choice, and show-red-letters off, this gives
        // false. A user "red-letters" of true turns it on.
        return isFeatureEnabled("wj-enabled") && userSettings.getBoolean("red-letters", isFeatureEnabled("show-red-letters"));
    }

    /**
     * What the app's content has, e.g. "has-audio", as declared in the app definition.
     */
    public Set<String> getProperties() {
        return properties;
    }

    public boolean hasProperty(String name) {
        return properties.contains(name);
    }

    public boolean hasScripture() {
        return hasProperty("has-scripture");
    }

    public boolean hasImages() {
        return hasProperty("has-images");
    }

    public boolean hasBorder() {
        // Needs a non-empty "border" image list. A missing list counts as no border.
        ImageList border = getImages().get("border");
        return border != null && !border.isEmpty();
    }

    /**
     * The settings every book starts with.
     */
    public Preferences getBookSettings() {
        return bookSettings;
    }

    /**
     * What the user has chosen, e.g. "repeat-mode" or "tab-index0".
     */
    public Preferences getUserSettings() {
        return userSettings;
    }

    public PromptSettings getPromptSettings() {
        return promptSettings;
    }

    /**
     * How audio goes on at the end of the page being played.
     */
    public RepeatModeCode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeCode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    public PaneStates getPaneStates() {
        return paneStates;
    }

    /**
     * The parts of the word index, one per book; each word's key in a part follows getIndexFormat.
     */
    public ItemList getIndexedItems() {
        return indexedItems;
    }

    public String getIndexFormat() {
        // Falls back to "%id%-%n%" when the settings have no index-format.
        return getSettings().getStringOrDefault("index-format", "%id%-%n%");
    }

    public TabList getTabList() {
        return tabList;
    }

    public PushNotifications getPushNotifications() {
        return pushNotifications;
    }

    /**
     * The text markers' styles, e.g. "p" a paragraph.
     */
    public Map<String, MarkupType> getStyles() {
        return styles;
    }

    /**
     * The text styles as rules of the page's style sheet, in the order defined.
     */
    public List<CssRule> getCssRules() {
        // A new list on each call, so changing it does not reach the dictionary.
        List<CssRule> rules = new ArrayList<>();
        for (Localization style : getDictionary().getEntries()) {
            rules.add(new CssRule(style));
        }
        return rules;
    }

    /**
     * The page text styles as CSS in the theme's colours, the body in the font size.
     */
    public String getStyleSheet() {
        StringBuilder css = new StringBuilder();
        boolean showRedLetters = showsRedLetters();
        for (CssRule rule : getCssRules()) {
            String selector = rule.getSelector();
            // Excluded selectors are dropped. "span.wj" is dropped too while red letters are off,
            // so it gets no rule at all.
            if (!SelectorUtils.isExcluded(selector) && (showRedLetters || !selector.equals("span.wj"))) {
                css.append(selector).append(" {");
                for (String property : rule.getProperties()) {
                    // Each value comes from the current theme, not from the rule.
                    String value = getThemedValue(selector, property);
                    if (property.equals("font-size")) {
                        // Only font-size is changed: the body takes the app font size, and other
                        // selectors keep their value. The "px" test looks at the themed value, so
                        // a body themed "16" with font size 18 gives "18px".
                        value = (selector.equals("body") ? getFontSize() : value) + (value.matches("\\d+") ? "px" : "");
                    }
                    css.append(' ').append(property).append(": ").append(value).append(';');
                }
                // Each rule reads like "p { color: #000; } ", and rules are simply run together.
                css.append(" } ");
            }
        }
        return css.toString();
    }

    public AssistantConfig getAssistantConfig() {
        // A new config on each call, built from this state.
        return new AssistantConfig(this);
    }

    /**
     * The page background colour, e.g. "#FFFFFF".
     */
    public String getBackgroundColorName() {
        // The same themed lookup as the style sheet's body rule, so the page and this value agree.
        return getThemedValue("body", "background-color");
    }

    /**
     * Set when the verse a page opens at is to be highlighted.
     */
    public boolean isVerseHighlightingPending() {
        return verseHighlightingPending;
    }

    public void setVerseHighlightingPending(boolean verseHighlightingPending) {
        this.verseHighlightingPending = verseHighlightingPending;
    }

    public boolean isQuizAudioEnabled() {
        return getSettings().getBoolean("quiz-audio");
    }

    public String getVideoQuality() {
        return getSettings().getString("video-quality");
    }

    public BloomOptions getBloomOptions() {
        // Built fresh from the settings on every call.
        return new BloomOptions(getSettings().getBoolean("bloom-player-independent"));
    }

    /**
     * How screens are laid out, e.g. "layout-direction" 1 for right to left.
     */
    public Preferences getLayoutSettings() {
        return layoutSettings;
    }

    public SearchOptionsList getSearchOptionsList() {
        return searchOptionsList;
    }

    public MediaSourceList getMediaSources() {
        return mediaSources;
    }
}
