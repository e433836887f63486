/*
 * Checks that the settings dialog lists the app's items and that switching off the border and
 * red-letter choices changes the page shown after the next page turn. The activity starts on a
 * chapter screen, and the test opens the dialog from the settings menu item and clicks two rows.
 * It then reads the following page through its content layout and the HTML loaded into its
 * WebView.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.Views;
import app.reader.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppContext host;

    /**
     * Idling the main looper first runs pending fragment work before the content fragment is
     * looked up; the border counts as present when the content layout's first child is an
     * ImageView.
     */
    private boolean pageHasBorder() {
        ShadowLooper.idleMainLooper();
        LinearLayout content = host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1).requireView().findViewById(R.id.contentLayout);
        return content.getChildAt(0) instanceof ImageView;
    }

    /**
     * Returns the HTML most recently given to the page's WebView through loadDataWithBaseURL.
     */
    private String pageHtml() {
        return shadowOf(Views.find(host.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void settingsListTheAppsItemsAndTheBorderAndRedLetterChoicesShowOnTheNextPage() {
        host = Robolectric.buildActivity(AppContext.class, new Intent().putExtra("screen", "chapter:C01.MAT")).setup().get();
        assertTrue(pageHasBorder());
        assertTrue(pageHtml().contains("span.wj { color: #C62828; }"));
        shadowOf(host).clickMenuItem(R.id.settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rows sit two levels inside the dialog's custom view; each row is a TextView whose
        // text holds its title and, where there is one, its summary after a newline.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        assertEquals("Text display|Verse numbers|Border\nShow a border around the page|Red letters\nShow the words of Jesus in red|Audio|Audio speed\nNormal|"
                + "Notifications|Verse of the day|Verse of the day from\nGood News|Daily reminder|", shown.toString());
        // In the string asserted above, row 2 is Border and row 3 is Red letters, so each click
        // turns one of them off.
        list.getChildAt(2).performClick();
        list.getChildAt(3).performClick();
        // The choices take effect on the next page: the border image is gone, and the wj span
        // stays in the text while its colour rule is dropped.
        dialog.dismiss();
        host.showNextPage();
        assertFalse(pageHasBorder());
        String page = pageHtml();
        assertTrue(page.contains("<span class=\"wj\">Blessed are the poor</span>"));
        assertFalse(page.contains("span.wj"));
        // The border choice is kept in the user-settings preferences as the string "false".
        assertEquals("false", host.getSharedPreferences("user-settings", 0).getString("show-border", null));
    }
}
