/*
 * Tests searching from the search screen, the border around it, and the back key on the main menu.
 * open() starts the activity, with an optional screen extra, and returns the root view of the
 * fragment in the android.R.id.content + 1 container. text() flattens a view tree into a
 * "|"-joined string, so that whole result rows can be compared as strings.
 */
package app.chapter;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.main.AppContext;
import app.reader.R;
import app.reading.ReadingSession;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
    private AppContext host;

    private View open(String screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no extra, the activity opens its main menu.
        if (screen != null) {
            intent.putExtra("screen", screen);
        }
        host = Robolectric.buildActivity(AppContext.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1).getView();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            // Depth-first; for example, a row holding a reference and the verse text reads
            // "Matthew 1:3|Blessed are the poor in spirit.".
            text += (i > 0 ? "|" : "") + text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void submittingListsTheMatchingPagesAndAResultOpensItsVerse() {
        View root = open("search:BLESSED");
        EditText input = root.findViewById(R.id.searchText);
        ViewGroup results = root.findViewById(R.id.searchResults);
        // The search action submits the query, and the session keeps it as typed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ReadingSession session = host.getReadingSession();
        assertEquals("BLESSED", session.getSearchQuery());
        assertEquals("Matthew 1:3|Blessed are the poor in spirit.", text(results.getChildAt(0)));
        assertEquals("Matthew 3:4|Blessed are those who mourn.", text(results.getChildAt(1)));
        assertEquals(2, results.getChildCount());

        input.setText("lost coin");
        // The Enter key also submits; a query with no hits shows a single message.
        input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("No results found", text(results));
        input.setText(" ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A blank entry is not searched, so the last query stays.
        assertEquals("lost coin", session.getSearchQuery());

        input.setText("blessed");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        results.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("MAT", session.getOverrideChapter().getId());
        assertEquals(3, session.getCurrentVerse().getNumber());
        // Opening the second hit sets the chapter to MAT, with 3 as current verse number and "4"
        // as the pending verse id.
        assertEquals("4", session.getPendingVerseId());
    }

    @Test
    public void theSearchScreenIsFramedByTheAppsBorderUnlessTheUserTurnsItOff() {
        ViewGroup frame = (ViewGroup) open("search:");
        ImageView corner = (ImageView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        assertNotNull(corner.getBackground());
        // A height above zero shows the corner was laid out, not just given a drawable.
        assertTrue(corner.getHeight() > 0);
        // The field sits in the middle cell of the frame's second row.
        assertNotNull(((ViewGroup) frame.getChildAt(1)).getChildAt(1).findViewById(R.id.searchText));

        host.getReadingSession().getAppState().getUserSettings().putBoolean("show-border", false);
        // The setting is stored before reopening, and the container then becomes the root's first
        // child, with no frame around it.
        assertEquals(R.id.searchContainer, ((ViewGroup) open("search:")).getChildAt(0).getId());
    }

    @Test
    public void backOnTheMainMenuLeavesTheApp() {
        open(null);
        ContentsFragment menu = (ContentsFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
        ((ViewGroup) menu.requireView().findViewById(R.id.contentsLayout)).getChildAt(0)
                .onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // On the main menu, back finishes the activity instead of closing a fragment.
        assertTrue(host.isFinishing());
    }
}
