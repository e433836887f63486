package app.builder;

import config.ImageList;
import config.Preferences;
import content.ContentItem;
import content.ContentList;
import core.ContentListener;
import core.ContentPosition;
import core.ResultCode;
import settings.SettingsPage;
import util.Capabilities;
import util.CapabilitiesBuilder;
import util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every kind of app session has: the app-wide resources, the translations, the root folder
 * of the app's files, and the hooks a session fills in for its own content.
 */
public abstract class BaseSession {
    /**
     * Compared in lower case, so "MP4" counts too.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp");

    /**
     * Static and shared by all sessions; "" until setRootPath is called.
     */
    private static String rootPath = "";

    private final ContentList resources = new ContentList();
    private final Map<String, String> translations = new HashMap<>();

    public abstract ConfigSource getConfig();

    public abstract List getNotificationReasons();

    protected abstract void buildSettings(SettingsPage settings);

    /**
     * The settings page of the app's features, built afresh.
     */
    public SettingsPage getSettingsPage() {
        // Built afresh on each call, so entries never pile up across calls.
        SettingsPage settings = new SettingsPage();
        buildSettings(settings);
        return settings;
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static void setRootPath(String path) {
        rootPath = path;
    }

    public ContentList getResources() {
        return resources;
    }

    public void addTranslation(String key, String text) {
        translations.put(key, text);
    }

    /**
     * The key itself when it has no translation.
     */
    public String translate(String key) {
        String text = translations.get(key);
        // A missing translation falls back to the key itself.
        return text != null ? text : key;
    }

    public String getAppName() {
        return getConfig().getSettings().getString("app-name");
    }

    /**
     * The root path is static and survives a reset.
     */
    public void reset() {
        resources.clear();
        translations.clear();
    }

    /**
     * Reports each app-wide resource to the listener until it stops.
     */
    public ResultCode processContent(ContentListener listener, ContentPosition lastReference) {
        for (ContentItem item : resources) {
            ResultCode result = listener.onItem(item, lastReference);
            // Stops at the first result other than CONTINUE and returns it. An empty resource list
            // gives CONTINUE.
            if (result != ResultCode.CONTINUE) {
                return result;
            }
        }
        return ResultCode.CONTINUE;
    }

    /**
     * The app-wide content needs nothing of the device; sessions add their content's needs.
     */
    public Capabilities getCapabilities() {
        return new CapabilitiesBuilder().build();
    }

    protected String expandCopyright(String value) {
        // Unchanged in the base session.
        return value;
    }

    protected boolean hasInteractiveContent() {
        return false;
    }

    public boolean hasVideos() {
        for (ContentItem item : resources) {
            // True as soon as one resource has a video extension.
            if (VIDEO_EXTENSIONS.contains(StringUtils.getFileExtension(item.getPath()).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A border is drawn by default when the app has a border image.
     */
    protected boolean getSettingBorderDefault() {
        ImageList border = getConfig().getImages().get("border");
        // No border image, or an empty list, means no border by default.
        return border != null && !border.isEmpty();
    }

    // The settings of each category that the app type adds; the base session adds none.

    protected void addAudioSettings(SettingsPage settings, Preferences config) {
    }

    protected void addVideoSettings(SettingsPage settings, Preferences config) {
    }

    protected void addDisplaySettings(SettingsPage settings, Preferences config) {
    }

    protected void addNavigationSettings(SettingsPage settings, Preferences config) {
    }

    protected void addInterfaceSettings(SettingsPage settings, Preferences config) {
    }

    protected void addAdvancedSettings(SettingsPage settings, Preferences config) {
    }

    protected void addOtherSettings(SettingsPage settings, Preferences config) {
    }
}
