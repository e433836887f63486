/*
 * Launches the main activity through Robolectric with a launcher intent, passing the "screen"
 * system property as an extra when it is given. It then follows one activity that the first one
 * starts. The resulting window is laid out at 1080 by 1920 pixels. Its visible text, including the
 * text of loaded pages, is printed as an indented tree, and the window is drawn to a PNG under
 * target.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints the text on screen and saves a screenshot to
 * target/screen.png. Run with: mvn -q test -Dtest=Start [-Dscreen=name]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An unset or empty -Dscreen leaves the extra out of the intent altogether.
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            intent.putExtra("screen", screen);
        }
        Activity activity = Robolectric.buildActivity(app.main.AppContext.class, intent)
                .setup().get();
        // Runs the tasks posted during creation, including any startActivity, before the started
        // activity is looked for.
        ShadowLooper.idleMainLooper();
        // A screen that is an activity of its own (e.g. the image viewer) is started as Android would.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // Only the next started activity is followed, one level deep. Its class is loaded by name
        // and must be an Activity subclass, or asSubclass throws.
        if (started != null) {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, started).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // Exact specs force the 1080 by 1920 size whatever display Robolectric reports, so the
        // layout matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print(root, "");
        // With NATIVE graphics mode, drawing into this bitmap produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // A page shows as its text (not its style or script), a line per heading, list item or block.
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                // The back-reference makes a style or script block end at its own closing tag, and
                // (?s) lets it span lines; only tags without attributes match.
                // "<h1>Matthew</h1><div>Text <b>here</b></div>" prints as "Matthew" then "Text
                // here".
                for (String line : page.data.replaceAll("(?s)<(style|script)>.*?</\\1>", "").replaceAll("</(h\\d|li|div)>", "\n").replaceAll("<[^>]*>", "").split("\n")) {
                    System.out.println(indent + line);
                }
            }
        }
        // Each level of children is indented by two more spaces.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
