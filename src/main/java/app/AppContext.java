package app;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import colors.ConcordanceEntry;
import config.AppState;
import styles.Localization;
import text.FontFace;

/**
 * The Application: loads the app's content at start.
 */
public class AppContext extends Application {
    private static final String DEFINITION = "app.json";

    private AppState appState;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            JSONObject definition = new JSONObject(readAsset(DEFINITION));
            appState = new AppState(app.builder.AppContext.fromCode(definition.getString("type")));
            loadConfig(appState, definition);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the app definition " + DEFINITION, e);
        }
    }

    public AppState getAppState() {
        return appState;
    }

    /**
     * Fills the state from the app definition: settings, theme colours, text styles, fonts,
     * interface languages, images and items.
     */
    public void loadConfig(AppState state, JSONObject definition) throws JSONException {
        JSONObject settings = definition.getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            state.putSetting(key, settings.getString(key));
        }

        JSONObject colors = definition.getJSONObject("colors");
        for (Iterator<String> names = colors.keys(); names.hasNext(); ) {
            String name = names.next();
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
            Localization style = new Localization(name);
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                style.put(key, properties.getString(key));
            }
            state.getDictionary().add(style);
        }

        JSONArray fonts = definition.getJSONArray("fonts");
        for (int i = 0; i < fonts.length(); i++) {
            FontFace face = new FontFace(fonts.getJSONObject(i).getString("family"));
            state.getFonts().add(face);
            state.getSelection().add(face);
            state.getTextStyles().add(face);
            state.getFontSelectionLazy().add(face.getFamily());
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
                state.getImages().get(slot).add(files.getString(i));
            }
        }

        JSONArray items = definition.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            state.addItemWithState(item.getString("id"), item.getBoolean("enabled"));
        }
    }

    private String readAsset(String name) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
