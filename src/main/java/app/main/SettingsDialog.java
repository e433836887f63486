/*
 * Shows the session's settings-page items in a scrolling dialog. A bold, translated heading
 * appears whenever the category changes from the previous item. Each value lives in two places:
 * the session's user settings, which the app reads, and a private SharedPreferences file that
 * keeps it between runs. store writes to both places, and restore copies the file back into the
 * user settings. Checkbox picks are stored as "true" or "false", list picks as the chosen entry
 * value, and times as "HH:mm".
 */
package app.main;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Map;

import app.reading.ReadingSession;
import config.Preferences;
import settings.SettingItem;
import settings.SettingType;
import util.StringUtils;

/**
 * The settings screen: the items of the session's settings page by category. Each value the
 * user picks is stored in the user settings under the item's key and kept between runs.
 */
public class SettingsDialog {
    /**
     * restore and store must name the same file, or picks made in one run would not come back in
     * the next.
     */
    private static final String STORE = "user-settings";

    private final Context context;
    private final ReadingSession session;
    private final Preferences values;

    public SettingsDialog(AppContext host) {
        context = host;
        session = host.getReadingSession();
        values = session.getAppState().getUserSettings();
    }

    /**
     * Puts the values the user picked in earlier runs into the user settings.
     */
    public static void restore(Context context, Preferences values) {
        // The cast holds because store writes only strings to this file; any value of another type
        // would throw ClassCastException.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll().entrySet()) {
            values.putString(entry.getKey(), (String) entry.getValue());
        }
    }

    public void show() {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // A heading is added only when the category differs from the previous item's. Items are
        // therefore expected to be grouped, and a category that returns later gets a second
        // heading.
        String category = null;
        for (SettingItem item : session.getSettingsPage().getItems()) {
            if (!item.getCategory().equals(category)) {
                category = item.getCategory();
                TextView heading = new TextView(context);
                heading.setText(session.translate(category));
                heading.setTypeface(Typeface.DEFAULT_BOLD);
                list.addView(heading);
            }
            list.addView(createItem(item));
        }
        ScrollView page = new ScrollView(context);
        page.addView(list);
        new AlertDialog.Builder(context).setTitle(session.translate("Menu_Settings")).setView(page).show();
    }

    /**
     * A checkbox item toggles; a list or time item shows its value and picks another on a tap.
     */
    private View createItem(final SettingItem item) {
        if (item.getType() == SettingType.CHECKBOX) {
            CheckBox box = new CheckBox(context);
            box.setText(getTitle(item));
            // Unset keys fall back to the item's own default; once toggled, the stored value is
            // String.valueOf of the checked state.
            box.setChecked(values.getBoolean(item.getKey(), item.isDefaultChecked()));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    store(item.getKey(), String.valueOf(checked));
                }
            });
            return box;
        }
        final TextView view = new TextView(context);
        showValue(item, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every type other than CHECKBOX and LIST is handled as a time item.
                if (item.getType() == SettingType.LIST) {
                    pickEntry(item, view);
                } else {
                    pickTime(item, view);
                }
            }
        });
        return view;
    }

    private String getTitle(SettingItem item) {
        return session.translate(item.getTitle()) + (item.getSummary() != null ? "\n" + session.translate(item.getSummary()) : "");
    }

    private String getValue(SettingItem item) {
        return values.getStringOrDefault(item.getKey(), item.getDefaultValue());
    }

    private void showValue(SettingItem item, TextView view) {
        String value = StringUtils.emptyIfNull(getValue(item));
        if (item.getType() == SettingType.LIST) {
            // This maps the stored value to its label. With entry values ["s","l"], entries
            // ["Small","Large"] and stored "l", index 1 shows the translation of "Large". A value
            // not in the list is shown as it is.
            int index = Arrays.asList(item.getEntryValues()).indexOf(value);
            value = index >= 0 ? session.translate(item.getEntries()[index]) : value;
        }
        view.setText(getTitle(item) + "\n" + value);
    }

    private void pickEntry(final SettingItem item, final TextView view) {
        String[] labels = new String[item.getEntries().length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = session.translate(item.getEntries()[i]);
        }
        // This is -1 when the current value is not among the entry values, and then no choice is
        // preselected.
        int checked = Arrays.asList(item.getEntryValues()).indexOf(getValue(item));
        new AlertDialog.Builder(context).setTitle(session.translate(item.getTitle()))
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes labels, which were built one-to-one from the entries, so
                        // the entry values must line up with the entries.
                        store(item.getKey(), item.getEntryValues()[which]);
                        // This redraws the row so it shows the value just stored.
                        showValue(item, view);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Times are stored as "HH:mm".
     */
    private void pickTime(final SettingItem item, final TextView view) {
        String value = getValue(item);
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                // Hour 9 and minute 5 are stored as "09:05".
                store(item.getKey(), StringUtils.padNumber(hour, 2) + ":" + StringUtils.padNumber(minute, 2));
                showValue(item, view);
            }
        }, StringUtils.toInt(value), StringUtils.toSecondInt(value), true).show();
    }

    private void store(String key, String value) {
        // The in-memory settings are updated first so readers see the change at once, while apply
        // writes the file in the background.
        values.putString(key, value);
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
