/*
 * Wraps an Android dialog whose content, built by setContent, is a web view loading the given URL
 * above an OK button. Load errors and the button both go to the listener. The listener can be set
 * before or after setContent, because each handler reads the field only when it fires; with no
 * listener, both are ignored. setContent must run before show for the window to have anything to
 * display.
 */
package common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import app.shell.BaseActivity;

/**
 * A dialog showing a web page, with a button to confirm.
 */
public class Dialog {
    public interface Listener {
        void onConfirm(Dialog dialog);

        void onError(Dialog dialog, int errorCode, String errorMessage);
    }

    /**
     * Named in full because this class is itself called Dialog.
     */
    private final android.app.Dialog window;
    private Listener listener;

    public Dialog(BaseActivity activity) {
        window = new android.app.Dialog(activity);
    }

    public void setContent(Context context, String url) {
        WebView page = new WebView(context);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onError(Dialog.this, errorCode, description);
                }
            }
        });
        page.loadUrl(url);

        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(Dialog.this);
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the page fill all the height the button leaves free.
        layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(confirm);
        window.setContentView(layout);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return window.getContext();
    }

    public void show() {
        window.show();
    }

    public void dismiss() {
        window.dismiss();
    }
}
