package app.chapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import util.ColorPrefs;
import core.LayoutIds;
import core.ViewIds;
import app.search.SearchOptions;
import app.shell.ViewStateStore;
import util.StringUtils;

public abstract class SearchEntryFragment extends SearchBaseFragment {

    private EditText input;
    private Typeface typeface;
    private View rootView;
    private EditText previousInput;

    @Override
    protected boolean isRightToLeft() {
        return super.isRightToLeft();
    }

    @Override
    protected void onTextSelected(String text) {
        insertTextAtCursor(text, input);
    }

    /**
     * Throws if the fragment was created without arguments; returns null when no "text" argument
     * is set.
     */
    protected String getInitialText() {
        Bundle arguments = getArguments();
        String text = arguments.getString("text");
        return text;
    }

    protected String getText() {
        return input.getText().toString().trim();
    }

    public void focusInput() {
        hideKeyboard(input);
    }

    /**
     * Chooses between the layout's own text field and a custom input added at index 0 of the
     * container; whichever is chosen becomes input, which later methods all use.
     */
    private void setupViews(View rootView) {
        typeface = ViewStateStore.INSTANCE.findTypefaceByName(getHostActivity(), getReader(), "ui.search.entry-text");
        EditText textInput = (EditText) rootView.findViewById(ViewIds.searchText);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(ViewIds.searchContainer);
        if (usesCustomInput()) {

            textInput.setVisibility(View.GONE);
            input = getCustomInput().createEditText(getActivity());
            // Kept so a later setup without custom input can remove this view from the container
            // again.
            previousInput = input;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
            input.setLayoutParams(layoutParams);

            linearLayout.addView(input, 0);
            // Consumes every touch and hides the soft keyboard, so the custom input never brings
            // it up.
            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(input);
                    return true;
                }
            });
            final SearchOptions options = getBookStyle();
            getCustomInput().applyOptions(options);
        } else {
            // Removes a custom input left from an earlier setup so it does not remain next to the
            // visible text field.
            if (previousInput != null) {
                linearLayout.removeView(previousInput);

                previousInput = null;
            }

            input = textInput;
            textInput.setVisibility(View.VISIBLE);
        }

        String hint = "";
        if (isRightToLeft()) {
            hint = " " + hint;
            input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        input.setHint(hint);

        String text = getInitialText();

        if (StringUtils.isNotEmpty(text)) {
            // Clearing and then appending leaves the cursor after the text; select-all is turned
            // off so focusing does not select it.
            input.setText("");
            input.append(text);
            input.setSelectAllOnFocus(false);
        }

        if (getPreferences().getBoolean("search-input-buttons")) {
            LinearLayout groupButtons = (LinearLayout) rootView.findViewById(ViewIds.searchButtons);
            populateSearchButtons(groupButtons);
        }

        applyStyle();
    }

    protected void applyStyle() {
        if (input != null) {
            ViewStateStore.INSTANCE.applyFontWithTypeface(getReader(), input, "ui.search.entry-text",typeface);
        }

        // Falls back to white when the stored background color cannot be parsed.
        int color = ColorPrefs.parseColor(getBackgroundColorKey(), Color.WHITE);

        rootView.setBackgroundColor(color);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int res = LayoutIds.searchEntry;
        this.rootView = inflater.inflate(res, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        if (usesCustomInput()) {
            hideKeyboard(input);

        } else {
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(input);
                }
            }, 100);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the fragment stops.
        focusInput();
    }
}
