/*
 * Reads and changes the AppState of the Robolectric application. The tests cover settings, theme
 * colours, zoom bounds, input buttons, font styles, interface languages, items and flags. Each
 * test checks values from the configuration the app ships, then changes them through setters or
 * putSetting and reads them back. Robolectric builds a new application for every test, so changes
 * in one test do not carry to the next.
 */
package app.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.SearchItem;
import colors.IndexedItem;
import config.AppState;
import config.AudioDownloadMode;
import config.ButtonGroup;
import config.TextDirection;
import storage.StorageLocation;
import styles.Localization;
import text.FontFace;
import util.Platform;

@RunWith(RobolectricTestRunner.class)
public class ConfigSourceTest {
    private AppState state;

    @Before
    public void setUp() {
        // The cast needs the test application to be app.AppContext.
        state = ((app.AppContext) RuntimeEnvironment.getApplication()).getAppState();
    }

    @Test
    public void settingsReadBack() {
        assertEquals(AppContext.RAB, state.getAppType());
        assertEquals(AudioDownloadMode.AUTOMATIC_IF_WIFI, state.getAudioDownloadMode());
        state.setAudioDownloadMode(AudioDownloadMode.AUTOMATIC);
        assertEquals(AudioDownloadMode.AUTOMATIC, state.getAudioDownloadMode());

        // mp3 files default to shared storage and video types to app-specific storage. A setting
        // keyed "audio-storage-location-" plus the extension overrides one type, as done here for
        // webm.
        assertEquals(StorageLocation.SHARED, state.getStorageLocation("mp3"));
        assertEquals(StorageLocation.APP_SPECIFIC, state.getStorageLocation("webm"));
        assertEquals(StorageLocation.APP_SPECIFIC, state.getStorageLocation("mp4"));
        state.putSetting("audio-storage-location-webm", "shared");
        assertEquals(StorageLocation.SHARED, state.getStorageLocation("webm"));

        assertEquals(TextDirection.LTR, state.getLayoutDirection());
        state.putSetting("app-layout-direction", "rtl");
        assertEquals(TextDirection.RTL, state.getLayoutDirection());

        // Each platform has its own splash duration.
        assertEquals(2500, state.getSplashDuration(Platform.ANDROID));
        assertEquals(1000, state.getSplashDuration(Platform.IOS));
    }

    @Test
    public void coloursFollowTheTheme() {
        // A theme-specific name such as LinkColor resolves differently in Normal and Dark, and a
        // plain colour name such as "orange" gives its hex value.
        assertEquals("#1565C0", state.resolveColor("LinkColor", "Normal"));
        assertEquals("#90CAF9", state.resolveColor("LinkColor", "Dark"));
        assertEquals("#800000", state.resolveColor("BorderColor", "Sepia"));
        assertEquals("#FFA500", state.resolveColor("orange", "Normal"));
        // RingA and RingB refer to each other in Normal; resolution stops instead of looping and
        // returns the name "RingB".
        state.getContentSource().addEntry("RingA").addReference("Normal", "RingB");
        state.getContentSource().addEntry("RingB").addReference("Normal", "RingA");
        assertEquals("RingB", state.resolveColor("RingA", "Normal"));

        // Without a theme argument the current theme is used, Normal until setTheme. A third
        // argument picks a theme explicitly, and an unknown style yields "".
        assertFalse(state.isDarkTheme());
        assertEquals("#1565C0", state.getThemedValue("ui.search.entry-text", "color"));
        assertEquals("#5C4B37", state.getThemedValue("body", "color", "Sepia"));
        assertEquals("", state.getThemedValue("no.such.style", "color", "Sepia"));
        state.setTheme("Dark");
        assertTrue(state.isDarkTheme());
        assertEquals("#90CAF9", state.getThemedValue("ui.search.entry-text", "color"));
        assertEquals("#121212", state.getThemedValue("body", "background-color"));
        // The body's font size comes back as the number 18.
        assertEquals(18, state.getIntValue("body", "font-size"));
    }

    @Test
    public void zoomStaysWithinBounds() {
        // The default zoom is 17. Out-of-range values are clamped to the max or min, zooming past
        // either end stays put, and one zoomIn from the minimum adds exactly one.
        assertEquals(17, state.getZoom());
        state.setZoom(99);
        assertEquals(state.getMaxZoom(), state.getZoom());
        state.zoomIn();
        assertEquals(state.getMaxZoom(), state.getZoom());
        state.setZoom(-5);
        assertEquals(state.getMinZoom(), state.getZoom());
        state.zoomOut();
        assertEquals(state.getMinZoom(), state.getZoom());
        state.zoomIn();
        assertEquals(state.getMinZoom() + 1, state.getZoom());
    }

    @Test
    public void inputButtonsSplitIntoGroups() {
        // The setting holds a literal backslash-n between groups and spaces between labels. The
        // empty group from the doubled "\n" is dropped, and the leading and trailing spaces of "
        // x\n y z " are ignored.
        assertEquals("[[a, b, c], [d, e]]", labels());
        assertEquals("a b c\\n\\nd e", state.getSettings().getString("input-buttons"));

        state.putSetting("input-buttons", " x\\n y z ");
        assertEquals("[[x], [y, z]]", labels());
    }

    /**
     * Renders the groups as a nested list string such as "[[x], [y, z]]".
     */
    private String labels() {
        List<List<String>> groups = new ArrayList<>();
        for (ButtonGroup group : state.getButtonList()) {
            List<String> labels = new ArrayList<>();
            for (SearchItem item : group.getItems()) {
                labels.add(item.getLabel());
            }
            groups.add(labels);
        }
        return groups.toString();
    }

    @Test
    public void fontStylesAndInterfaceLanguages() {
        // The created style carries a font family and weight, while the dictionary entry for the
        // same name has an empty family, so createFontStyle adds font details the entry lacks.
        Localization style = state.createFontStyle("ui.search.entry-text");
        assertEquals("Reader Sans", style.getString("font-family"));
        assertEquals("bold", style.getString("font-weight"));
        assertEquals("", state.getDictionary().getEntry("ui.search.entry-text").getString("font-family"));
        assertTrue(state.hasFonts());
        assertNotNull(state.getTextStyles().find("fr"));

        // The FontFace that addInterfaceLanguage returns is the same object found again under
        // "de".
        FontFace font = state.addInterfaceLanguage("de");
        assertSame(font, state.getTextStyles().find("de"));
        assertEquals("Reader Sans", state.getFont().getFamily());

        // After reinitialize the style falls back to the "system" family with no weight.
        state.reinitialize();
        Localization plain = state.createFontStyle("ui.search.entry-text");
        assertEquals("system", plain.getString("font-family"));
        assertEquals("", plain.getString("font-weight"));
    }

    @Test
    public void itemsSlidersAndFlags() {
        // addItem("Night") does not appear among the filtered items, while
        // addItemWithState("Contrast", true) does.
        assertEquals("[Normal, Dark]", ids());
        assertTrue(state.hasSliders());
        assertTrue(state.hasIllustration());
        state.addItem("Night");
        state.addItemWithState("Contrast", true);
        assertEquals("[Normal, Dark, Contrast]", ids());

        // setExpiryShown and setBackgroundAudioPrepared do not write flags under the names checked
        // below, although isExpiryShown does report the change.
        state.setFlag("notes-seen", true);
        state.setExpiryShown(true);
        state.setBackgroundAudioPrepared(true);
        assertTrue(state.isFlagSet("notes-seen"));
        assertFalse(state.isFlagSet("expiry-shown"));
        assertFalse(state.isFlagSet("background-audio-file-prepared"));
        assertTrue(state.isExpiryShown());

        // reinitialize clears the sliders and the expiry state but keeps flags set with setFlag;
        // the slider setting turns sliders back on.
        state.reinitialize();
        assertFalse(state.hasSliders());
        assertFalse(state.isExpiryShown());
        assertTrue(state.isFlagSet("notes-seen"));
        state.putSetting("text-font-size-slider", "true");
        assertTrue(state.hasSliders());
    }

    private String ids() {
        List<String> ids = new ArrayList<>();
        for (IndexedItem item : state.getFilteredItems()) {
            ids.add(item.getId());
        }
        return ids.toString();
    }
}
