/*
 * Builds a search screen and runs the search over the reading session. onCreateView inflates the
 * layout, may wrap it in borders, and then setupViews picks the input field, wires Enter to
 * search, and fills in the initial text and the optional buttons. search walks each book, chapter
 * and page the session returns, and adds a clickable row for each page with a verse holding the
 * query. Text picked elsewhere goes in at the cursor of the current field. On resume the field
 * takes focus, and on stop the keyboard is hidden.
 */
package app.chapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import util.ColorPrefs;
import core.LayoutIds;
import core.ViewIds;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Token;
import app.shell.ViewStateStore;
import util.StringUtils;

public abstract class SearchEntryFragment extends SearchBaseFragment {

    /**
     * The active field: either the layout's own searchText field or the one created by the custom
     * input.
     */
    private EditText input;
    private Typeface typeface;
    private View rootView;
    /**
     * Holds the custom field added to the container, so a later setup without custom input can
     * remove it.
     */
    private EditText previousInput;

    @Override
    protected boolean isRightToLeft() {
        return super.isRightToLeft();
    }

    @Override
    protected void onTextSelected(String text) {
        insertTextAtCursor(text, input);
    }

    protected String getInitialText() {
        // Needs the fragment's arguments to be set, or this throws; a missing "text" entry gives
        // null.
        Bundle arguments = getArguments();
        return arguments.getString("text");
    }

    protected String getText() {
        return input.getText().toString().trim();
    }

    public void hideInputKeyboard() {
        hideKeyboard(input);
    }

    private void setupViews(View rootView) {
        typeface = ViewStateStore.INSTANCE.findTypefaceByName(getHostActivity(), getReader(), "ui.search.entry-text");
        EditText textInput = rootView.findViewById(ViewIds.searchText);
        LinearLayout linearLayout = rootView.findViewById(ViewIds.searchContainer);
        if (usesCustomInput()) {

            // The custom field takes the layout field's place: the layout field is hidden and the
            // new one goes first in the container, with 8dp side and 16dp top margins.
            textInput.setVisibility(View.GONE);
            input = getCustomInput().createEditText(getActivity());
            previousInput = input;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
            input.setLayoutParams(layoutParams);

            linearLayout.addView(input, 0);
            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(input);
                    // Returns true so the touch is consumed and the keyboard stays hidden.
                    return true;
                }
            });
            getCustomInput().applyOptions(getSearchOptions());
        } else {
            if (previousInput != null) {
                linearLayout.removeView(previousInput);

                previousInput = null;
            }

            input = textInput;
            textInput.setVisibility(View.VISIBLE);
        }

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter comes on key down and again on key up; the search runs once.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(getText());
                }
                // Returns true on both key events, so the editor action counts as handled even
                // when no search runs.
                return true;
            }
        });

        String hint = "";
        if (isRightToLeft()) {
            hint = " " + hint;
            input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        input.setHint(hint);

        String text = getInitialText();

        if (StringUtils.isNotEmpty(text)) {
            // Clears the field and then appends, instead of setting the text; select-all on focus
            // is turned off so the initial text is not selected when the field gains focus.
            input.setText("");
            input.append(text);
            input.setSelectAllOnFocus(false);
        }

        // Shown only when the preference is on; otherwise the buttons container is left as
        // inflated.
        if (getPreferences().getBoolean("search-input-buttons")) {
            LinearLayout groupButtons = rootView.findViewById(ViewIds.searchButtons);
            populateSearchButtons(groupButtons);
        }

        applyStyle();
    }

    /**
     * Stores the text as the session's search query and lists under the field each page of the
     * app's books with a verse that contains it, case aside.
     */
    protected void search(String text) {
        // Empty text returns early, so earlier results stay on screen.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        ReadingSession session = getReader();
        session.setSearchQuery(text);
        LinearLayout results = rootView.findViewById(ViewIds.searchResults);
        results.removeAllViews();
        // Compared in lower case on both sides: "Light" becomes "light" and matches a verse
        // reading "LIGHT".
        String query = text.toLowerCase();
        for (Book book : (List<Book>) session.getBooks()) {
            for (Chapter chapter : book.getChapters()) {
                for (AudioSettings page : (List<AudioSettings>) session.getVersesForChapter(chapter)) {
                    addResult(results, book, chapter, page, query);
                }
            }
        }
        // Only when no page matched does the translated no-results line appear.
        if (results.getChildCount() == 0) {
            addResultText(results, session.translate("Search_No_Results"), Typeface.NORMAL);
        }
    }

    /**
     * Adds the page's reference and the text of its first verse that contains the query; a
     * result opens the page at that verse. Text before the first verse number is the page's own.
     */
    private void addResult(LinearLayout results, final Book book, Chapter chapter, AudioSettings page, String query) {
        // Stays null when the match lies in text before the first verse marker, so the bookmark
        // then gets no verse.
        String verse = null;
        StringBuilder text = new StringBuilder();
        for (Token token : page.getTokens()) {
            // At each verse marker the text gathered so far is checked; a match stops the loop so
            // only that verse is kept. For example, tokens "intro", v "1", "In the beginning", v
            // "2", "light" with query "light": at v1 "intro" fails and verse becomes "1"; at v2
            // "In the beginning" fails and verse becomes "2"; the loop ends holding "light", which
            // matches, so the bookmark points to verse 2.
            if (token.getMarker().equals("v")) {
                if (text.toString().toLowerCase().contains(query)) {
                    break;
                }
                verse = token.getText();
                text.setLength(0);
            } else if (!token.getText().isEmpty() && !token.isNoteOrFigure()) {
                // Empty tokens, notes and figures are skipped; the other pieces are joined with
                // single spaces.
                text.append(text.length() > 0 ? " " : "").append(token.getText());
            }
        }
        // Checks the last verse, which no following marker tested.
        if (text.toString().toLowerCase().contains(query)) {
            final Bookmark reference = new Bookmark(book.getId(), chapter.getId(), page.getNumber());
            if (verse != null) {
                reference.setVerses(verse);
            }
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            addResultText(row, getReader().formatReferenceText(book, reference, false), Typeface.BOLD);
            addResultText(row, text.toString(), Typeface.NORMAL);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The third argument is passed as 0.
                    getHostActivity().onGoToReference(book, reference, 0);
                }
            });
            results.addView(row);
        }
    }

    private void addResultText(LinearLayout layout, String text, int style) {
        TextView view = new TextView(getActivity());
        view.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        // A null typeface with a style gives the default font family in bold or normal.
        view.setTypeface(null, style);
        view.setText(text);
        layout.addView(view);
    }

    /**
     * Frames the screen in the app's border: the top row, a side border either side of the
     * screen and the bottom row, sized once the screen has its size.
     */
    private View addBorders(View screen) {
        LinearLayout frame = new LinearLayout(getActivity());
        frame.setOrientation(LinearLayout.VERTICAL);
        addTopBorderRow(frame);
        LinearLayout row = createRowLayout();
        addCenterBorder(row);
        // Zero width and weight 1 let the screen take whatever width the border views leave in the
        // row.
        screen.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
        row.addView(screen);
        addLeftBorder(row);
        frame.addView(row);
        addBottomBorderRow(frame);
        // Posted to the frame's queue so layoutBorders runs after this method returns and the
        // frame is attached.
        frame.post(new Runnable() {
            @Override
            public void run() {
                layoutBorders();
            }
        });
        return frame;
    }

    protected void applyStyle() {
        // The font is applied only once an input exists; the background is always set.
        if (input != null) {
            ViewStateStore.INSTANCE.applyFontWithTypeface(getReader(), input, "ui.search.entry-text",typeface);
        }

        // Falls back to white when the color key does not parse.
        int color = ColorPrefs.parseColor(getBackgroundColorKey(), Color.WHITE);

        rootView.setBackgroundColor(color);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutIds.searchEntry, container, false);
        if (isBorderEnabled()) {
            // From here rootView is the frame, so the lookups and background below apply to it and
            // to its children.
            rootView = addBorders(rootView);
        }
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on each resume; a custom input keeps the keyboard hidden.
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        if (usesCustomInput()) {
            hideKeyboard(input);

        } else {
            // Shown after a 100 ms delay, posted through the field, so it runs after resume has
            // finished.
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
        // Hides the keyboard on each stop, so it is not left open once the screen is gone.
        hideInputKeyboard();
    }
}
