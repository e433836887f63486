package views;

import android.content.Context;
import android.webkit.WebView;

public class BookViewer extends WebView {

    public BookViewer(Context context) {
        super(context);
    }
}
