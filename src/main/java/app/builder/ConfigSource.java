/*
 * Holds one application's configuration (settings, flags, dictionary entries, colors, images,
 * items, fonts, zoom and font size) behind getters, with a few derived lookups. Most fields stay
 * null until initialize() runs, so it must be called before any getter that dereferences them;
 * reinitialize() runs it again and discards every container it creates. Themed lookups go from a
 * dictionary entry to a property string and then to resolveColor, which follows named colors in
 * the content source for the theme until a '#' literal is reached. Subclasses supply the zoom
 * bounds, which limit both zoom and font-size steps, and implement bindSource.
 */
package app.builder;

import config.AnalyticsSettings;
import config.AudioDownloadMode;
import config.ButtonGroup;
import config.ButtonList;
import config.Drawer;
import config.ExtraSettings;
import config.FlagStore;
import config.FontSelection;
import config.ImageList;
import config.ImageSet;
import config.LayoutSet;
import app.config.ListConfig;
import config.MediaType;
import config.MenuSet;
import config.Navigation;
import config.Preferences;
import config.ResourceStore;
import config.SettingValue;
import config.TextDirection;
import config.TextStyleRegistry;
import config.ThemeConfig;
import config.ViewConfig;

import colors.Concordance;
import colors.ConcordanceEntry;
import colors.IndexedItem;
import colors.ItemList;

import links.LinkConfig;

import selection.Selection;

import fonts.FontList;
import fonts.VariantSet;

import maps.StringMap;

import styles.Dictionary;
import styles.LocalizedEntry;
import styles.Localization;

import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import storage.StorageLocation;

import util.HexColors;
import util.Platform;
import util.StringUtils;

import text.ElementType;
import text.FontFace;

public abstract class ConfigSource {
    
    /**
     * Builds a new Localization rather than editing the dictionary entry, copying the entry when
     * one exists and otherwise starting an empty one named after the key. Either way "font-family"
     * is then set to the selected font's family, or to "system" when getFont finds no face.
     */
    public Localization createFontStyle(String entry) {
        Localization localization =  this.getDictionary().getEntry(entry);
        Localization styles = null;
        if (localization == null) {
            styles = new Localization(entry);
        } else {            
            styles = new Localization(localization);
        }        
        
        FontFace font = this.getFont();
        String fontName = font != null ? font.getFamily() : "system";
        styles.put("font-family", fontName);
        
        return styles;
    }

    public Selection getSelection() {
        return this.selection;
    }

    public boolean hasSelection() {
        return !this.selection.isEmpty();
    }

    public int getZoom() {
        return zoom;
    }

    public int getTextLimit() {
        return 250;
    }

    public ItemList getItems() {
        return items;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public TextStyleRegistry getTextStyles() {
        return textStyles;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getDefaultFontSize() {
        return DEFAULT_FONT_SIZE;
    }

    public FlagStore getFlags() {
        return flags;
    }

    public String getTheme() {
        return theme;
    }

    public LinkConfig getLinkConfig() {
        return this.linkConfig;
    }

    /**
     * Parses the stored code with StorageLocation.fromCode, so the result is whatever that parser
     * returns for a missing or unknown code.
     */
    public StorageLocation getAudioStorageLocation() {
        return StorageLocation.fromCode(this.getSettings().getString("audio-storage-location"));
    }

    public StorageLocation getWebmStorageLocation() {
        return StorageLocation.fromCode(this.getSettings().getString("audio-storage-location-webm"));
    }

    /**
     * Only MP3 and WEBM media read a stored location, each from its own setting key; every other
     * media type keeps APP_SPECIFIC.
     */
    public StorageLocation getStorageLocation(String mediaType) {
        StorageLocation location = StorageLocation.APP_SPECIFIC;
        
        MediaType type = MediaType.fromCode(mediaType);
        
        switch (type) {
            case MEDIA_MP3:
                location = this.getAudioStorageLocation();
                break;
            case MEDIA_WEBM:
                location =  this.getWebmStorageLocation();
                break;
            default:
                break;        
        }
        
        return location;
    }

    public AudioDownloadMode getAudioDownloadMode() {
        return AudioDownloadMode.fromCode(this.getSettings().getString("audio-download-mode")) ;
    }

    public TextDirection getLayoutDirection() {
        return TextDirection.fromCode(this.getSettings().getString("app-layout-direction")) ;
    }

    public Navigation getNavigation() {
        return this.navigation;
    }

    /**
     * Kept in the shared flag store, not in localFlags, and false until it has been set.
     */
    public boolean isBackgroundAudioPrepared() {
        return this.getFlags().get("background-audio-file-prepared", false);
    }

    public void setBackgroundAudioPrepared(boolean value) {
        this.getFlags().set("background-audio-file-prepared", value);
    }

    public Drawer getDrawer() {        
        return this.drawer;
    }

    public boolean isExpiryShown() {
        return this.getFlags().get("expiry-shown", false);
    }

    public void setAudioDownloadMode(AudioDownloadMode mode) {
        this.getSettings().putString("audio-download-mode", mode.getCode());
    }

    public void setExpiryShown(boolean value) {
        this.getFlags().set("expiry-shown", value);
    }

    public Preferences getSettings() {
        return this.settings;
    }

    public ViewConfig getViewConfig() {
        return this.viewConfig;
    }

    public Concordance getContentSource() {
        return contentSource;
    }

    public boolean hasListConfig() {
        return this.listConfig != null && !this.listConfig.isEmpty();
    }

    /**
     * Created on first use; initialize() sets extras back to null, so a later call after
     * reinitialize() gets a new empty instance.
     */
    public ExtraSettings getExtras() {
        if (this.extras == null) {
            this.extras = new ExtraSettings();
        }
        return this.extras;
    }

    /**
     * Returns "" when the dictionary has no entry for the resource; otherwise the entry's own
     * result for the property is returned as is.
     */
    public String getStringValue(String resource, String property) {
        String value = "";
        
        LocalizedEntry entry = this.getDictionary().getEntry(resource);
        if (entry != null) {
            value = entry.getString(property);
        }

        return value;
    }

    /**
     * Uses the current theme, so the result changes after setTheme without any other call.
     */
    public String getThemedValue(String resource, String property) {
        return this.getThemedValue(resource, property, this.getTheme());
    }

    public String getThemedValue(Localization entry,  String property) {
        return this.getThemedValue(entry, property, this.getTheme());
    }

    /**
     * Gives 0 both when the entry is missing and when getInt yields 0, so callers cannot tell the
     * two apart.
     */
    public int getIntValue(String resource, String property) {
        int value = 0;
        
        LocalizedEntry entry =  getDictionary().getEntry(resource);
        if (entry != null) {
            value = entry.getInt(property);
        }
        
        return value;
    }

    public boolean hasSecondaryColors() {
        return !secondaryColors.isEmpty();
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public String getNote() {
        return note;
    }

    public AppContext getAppType() {
        return appType;
    }

    /**
     * 
     * @return A map of the primary (preferred) colors for the theme
     */
    public StringMap getPrimaryColors() {
        return primaryColors;
    }

    /**
     * A map of the secondary (alternative) colors for the theme
     * @return A map of the secondary (alternative) colors for the theme
     */
    public StringMap getSecondaryColors() {
        return secondaryColors;
    }

    /**
     * Reads the "illustration" slot that initialize() registers in the image set.
     */
    public ImageList getIllustration() {
        return images.get("illustration");
    }

    public int getItemLimit() {
        return ITEM_LIMIT;
    }

    public boolean hasIllustration() {
        // Counts as present only when the slot exists and holds at least one image.
        AbstractCollection illustration = getIllustration();
        return illustration != null && !illustration.isEmpty();
    }

    public FontList getFonts() {
        return fonts;
    }

    public MenuSet getMenus() {
        return this.menus;
    }

    /**
     * Any platform other than ANDROID reads the "-ios" key. The duration is 1000 unless that
     * setting exists, in which case its integer value is used.
     */
    public int getSplashDuration(Platform platform) {
        int duration = 1000;
        
        String name = platform == Platform.ANDROID ? "splash-screen-duration" : "splash-screen-duration-ios";
        SettingValue value =  this.getSettings().getSetting(name);
        if (value != null) {
            duration = value.getInt();
        }
        
        return duration;
    }

    /**
     * Resets zoom to 17 and font size to 120 and registers the eight named image slots. listConfig
     * and extras are left null so that their lazy getters create them; theme, timestamp,
     * localFlags and resolvingColors are not reset here.
     */
    protected void initialize() {
        this.contentSource = new Concordance("main");
        this.items = new ItemList();
        this.note = "";
        this.menus = new MenuSet();
        this.linkConfig = new LinkConfig();
        this.resourceStore = new ResourceStore();
        this.selection = new Selection();
        this.zoom = 17;
        this.fontSize = DEFAULT_FONT_SIZE;
        this.fonts = new FontList();
        this.layoutVariants = new VariantSet();
        this.primaryColors = new StringMap();
        this.secondaryColors = new StringMap();
        this.settings = new Preferences();
        this.viewConfig = new ViewConfig();
        
        this.images = new ImageSet();
        this.images.add("launcher");
        this.images.add("notification");
        this.images.add("splash");
        this.images.add("ios-launcher");
        this.images.add("ios-splash");
        this.images.add("illustration");
        this.images.add("border");
        this.images.add("drawer");
        this.listConfig = null;
        this.drawer = new Drawer();
        this.buttonList = new ButtonList();
        this.navigation = new Navigation();
        this.themeConfig = new ThemeConfig();
        this.layoutSet = new LayoutSet();
        this.extras = null;
        this.dictionary = new Dictionary();
        this.textStyles = new TextStyleRegistry();
        this.fontSelection = new FontSelection();
        this.flags = new FlagStore();        
    }

    public void setAppType(AppContext appType) {
        this.appType = appType;
    }

    public ImageSet getImages() {
        return images;
    }    

    public LayoutSet getLayoutSet() {
        return layoutSet;
    }

    /**
     * Registers the language twice: as an INTERFACE text style keyed by the code and as a
     * font-selection entry prefixed "Language_", so "en" adds "Language_en".
     */
    public FontFace addInterfaceLanguage(String code) {
        FontFace font = new FontFace(code);
        font.setType(ElementType.INTERFACE);
        this.getTextStyles().add(font);
        this.getFontSelection().add("Language_" + code);
        return font;
    }

    private ButtonList buttonList;

    public ButtonList getButtonList() {
        return buttonList;
    }

    /**
     * Stores the raw spec first, then rebuilds the button list from scratch. The regex matches a
     * literal backslash followed by 'n', not a newline character, so "a b\nc" typed with a real
     * backslash gives one group [a, b] and one group [c]. Blank groups are skipped and ids are
     * split on single spaces.
     */
    public void setInputButtons(String spec) {
        this.getSettings().putString("input-buttons", spec);
        
        this.buttonList.clear();
        
        spec = StringUtils.normalize(spec.trim());
        
        String[] groups = spec.split("\\\\n");
        for (String group : groups) {
            
           group = group.trim();
           if (!group.isEmpty()) {
               
               
               ButtonGroup buttons = this.buttonList.addGroup();
               
               String[] ids = group.split(" ");
               for (String id : ids) {
                   buttons.add(id.trim());
               }
           }
        }
    }
    
    /**
     * Returned by getDefaultFontSize and used as the starting font size in initialize().
     */
    private static final int DEFAULT_FONT_SIZE = 120;
    private static final int ITEM_LIMIT = 100;
    
    /**
     * These bounds limit zoomIn, zoomOut and setZoom, and also incrementFontSize and
     * decrementFontSize.
     */
    public abstract int getMaxZoom();

    public abstract int getMinZoom();

    private Concordance contentSource;
    /**
     * Names of the colors currently being resolved; resolveColor adds a name before recursing and
     * removes it afterwards, which stops reference cycles.
     */
    private final Set<String> resolvingColors = new HashSet<>();
    private ItemList items;
    private LinkConfig linkConfig;
    private ResourceStore resourceStore;
    private ImageSet images;
    private Navigation navigation;
    private Selection selection;
    private Drawer drawer;
    private FlagStore flags;    
    /**
     * Separate from flags and created lazily; only setFlag and isFlagSet use it, and initialize()
     * does not clear it.
     */
    private FlagStore localFlags;
    private Dictionary dictionary;    
    private FontSelection fontSelection;    
    private TextStyleRegistry textStyles;
    private StringMap primaryColors;
    private StringMap secondaryColors;
    private int zoom;
    private int fontSize;
    private String note;
    /**
     * Starts at IndexedItem.DEFAULT_NAME rather than null, so themed lookups have a theme before
     * setTheme is called.
     */
    private String theme = IndexedItem.DEFAULT_NAME;
    private long timestamp = 0;
    private AppContext appType;    
    private Preferences settings;
    private ListConfig listConfig;
    private ViewConfig viewConfig;
    private ExtraSettings extras;
    private ThemeConfig themeConfig;
    private LayoutSet layoutSet;
    private MenuSet menus;
    private VariantSet layoutVariants;
    private FontList fonts;
    
    /**
     * Looks up the selected font name in the text styles; the result can be null, which
     * createFontStyle handles by falling back to "system".
     */
    public FontFace getFont() {
        String name = this.getFontSelection().getFontName();
        return this.getTextStyles().find(name); 
    }
    
    public VariantSet getVariants() {
        return this.layoutVariants;
    }
    
    public void reinitialize() {
        this.initialize();
    }
    
    public abstract void bindSource(Concordance data);

    /**
     * Steps by one and stops at the bound: with a maximum of 30, 29 becomes 30 and a further call
     * leaves 30.
     */
    public void zoomIn() {
        if (this.zoom < this.getMaxZoom()) {
            this.zoom++;
        }
    }

    public void zoomOut() {
        if (this.zoom > this.getMinZoom()) {
            this.zoom--;
        }
    }
    
    /**
     * Values starting with '#' are literal; anything else is looked up in the content source for
     * the given theme. A value equal to the reference, or a name already being looked up, ends the
     * lookup. A name with no entry, or any non-'#' result, goes through HexColors.toHex. An empty
     * color is returned unchanged.
     */
    public String resolveColor(String color, String theme) {
        if (StringUtils.isNotEmpty(color)) {
            boolean isContentReference = !color.startsWith("#");
            
            if (isContentReference) {
                ConcordanceEntry resource = this.getContentSource().getEntry(color);
                if (resource != null) {
                    String value = resource.getValue(theme);
                    // follow named references until a literal color is reached
                    if (!value.startsWith("#") && !value.equals(color) && this.resolvingColors.add(color)) {
                        String reference = color;
                        color = this.resolveColor(value, theme);
                        // Removing the name after the recursion means a later, unrelated lookup
                        // can resolve the same name again.
                        this.resolvingColors.remove(reference);
                    } else {
                        color = value;
                    }
                }
            }
            
            // Reached both for a name with no content entry and for a value left unresolved by the
            // cycle guard.
            if (!color.startsWith("#")) {
                color = HexColors.toHex(color);
            }
        }
        
        return color;
    }
    
    /**
     * Clamps to the bounds: with min 10 and max 30, setZoom(50) gives 30 and setZoom(2) gives 10.
     * If min exceeds max, min wins because it is checked second.
     */
    public void setZoom(int value) {
        this.zoom = value;
        if (this.zoom > this.getMaxZoom()) {
            this.zoom = this.getMaxZoom();
        }
        
        if (this.zoom < this.getMinZoom()) {
            this.zoom = this.getMinZoom();
        }
    }

    public boolean hasFonts() {
        return !this.fonts.isEmpty();
    }

    public void setFlag(String key, boolean value) {
        this.getLocalFlagsLazy().set(key, value);
    }

    public FlagStore getLocalFlagsLazy() {
        if (this.localFlags == null) {
            this.localFlags = new FlagStore();
        }
        return this.localFlags;
    }

    public FontSelection getFontSelection() {
        return fontSelection;
    }

    public void setTheme(String value) {
        this.theme = value;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean hasSetting(String key) {
        return this.settings.contains(key);
    }

    /**
     * Unlike the increment and decrement methods, this stores the value without clamping it to the
     * zoom bounds.
     */
    public void setFontSize(int value) {
        this.fontSize = value;        
    }

    /**
     * Steps by one within getMinZoom to getMaxZoom, as zoomIn does.
     */
    public void incrementFontSize() {
        if (this.fontSize < this.getMaxZoom()) {
            this.fontSize++;
        }
    }

    public void decrementFontSize() {
        if (this.fontSize > this.getMinZoom()) {
            this.fontSize--;
        }
    }

    /**
     * Builds a new AnalyticsSettings object from the current setting on every call.
     */
    public AnalyticsSettings getAnalyticsSettings() {
        return new AnalyticsSettings(this.getSettings().getBoolean("analytics-enabled"));
    }

    /**
     * Returns "" when no dictionary entry exists; otherwise the property is passed through
     * resolveColor, so both literal and named colors come back resolved.
     */
    public String getThemedValue(String resource, String property, String theme) {
        String value = "";
        
        Localization entry =  getDictionary().getEntry(resource);
        if (entry != null) {        
            value = getThemedValue(entry, property, theme);
        }
        
        return value;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public boolean isFlagSet(String key) {
        return this.getLocalFlagsLazy().get(key, false);
    }

    /**
     * The comparison is case-sensitive: only a theme named exactly "Dark" counts.
     */
    public boolean isDarkTheme() {
        String theme = this.getTheme();
        return StringUtils.isNotEmpty(theme) && theme.equals("Dark");
    }

    public String getThemedValue(Localization entry, String property, String theme) {
        String localized = "";
        
        if (entry != null) {
            localized = this.resolveColor(entry.getString(property), theme);
        }
        
        return localized;
    }

    /**
     * Creates an empty ListConfig on first use; hasListConfig stays false until this config holds
     * something.
     */
    public ListConfig getListConfigLazy() {
        if (this.listConfig == null) {
            this.listConfig = new ListConfig();
        }
        
        return this.listConfig;
    }
    
    public void addItem(String key) {
        this.addItemWithState(key, false);
    }

    /**
     * Appends an item in the given enabled state; duplicate keys are not checked, and addItem
     * always adds items disabled.
     */
    public void addItemWithState(String key, boolean value) {
        IndexedItem item = new IndexedItem(key);
        item.setEnabled(value);
        this.items.add(item);
    }

    /**
     * True when either slider setting exists, or when more than one item is enabled; two disabled
     * items alone do not count.
     */
    public boolean hasSliders() {
        List items = this.getFilteredItems();

        return this.hasSetting("text-font-size-slider") || this.hasSetting("text-line-height-slider") ||
                items.size() > 1;
    }

    /**
     * Returns a new list of the enabled items in their original order; changing it does not change
     * the stored items.
     */
    public ItemList getFilteredItems() {
        ItemList items = new ItemList();
        for (IndexedItem item : this.items) {
            if (item.isEnabled()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * For "input-buttons", the button list is rebuilt before the value is stored here.
     * setInputButtons also stores the string, so this put writes the same value again and supplies
     * the returned SettingValue.
     */
    public SettingValue putSetting(String key, String value) {
        if (key.equals("input-buttons")) {
            this.setInputButtons(value);
        }
        
        return this.settings.put(key, value);
    }
}
