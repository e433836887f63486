package app.widget;

import android.content.Context;
import android.widget.Button;

/**
 * A search input button: tapping it enters its text into the search field.
 */
public class SearchButton extends Button {

    /**
     * Only the Context constructor is given, so layouts cannot inflate this button, which needs a
     * Context and AttributeSet.
     */
    public SearchButton(Context context) {
        super(context);
    }
}
