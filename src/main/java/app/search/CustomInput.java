package app.search;

import android.content.Context;
import android.widget.EditText;

import java.util.Locale;

/**
 * The app's own search field, for scripts the system keyboard lacks: it never brings up the
 * soft keyboard, and text comes in through the app's input buttons.
 */
public class CustomInput {
    private EditText editText;

    public EditText createEditText(Context context) {
        editText = new EditText(context);
        // Focus never opens the system keyboard; text comes only from the app's own buttons.
        editText.setShowSoftInputOnFocus(false);
        return editText;
    }

    /**
     * Sets the field's language to that of the book's search options; null options keep it.
     */
    public void applyOptions(SearchOptions options) {
        // createEditText must run first, or there is no field to set.
        if (options != null) {
            editText.setTextLocale(Locale.forLanguageTag(options.getLanguage()));
        }
    }
}
