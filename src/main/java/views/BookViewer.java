/*
 * Loads HTML pages against the asset base address and sends tapped links out, either to a
 * ViewerListener or, when none is set, to the ViewerCallbacks as messages with that base removed.
 * setup supplies the callbacks and activity. prepare and startViewer install the clients that read
 * them when events arrive, so the owner can change them at any time. The ready flag falls when a
 * load begins and rises when the page finishes, which is also when the callbacks hear
 * onPageLoaded. Scroll and size changes are passed to the callbacks so the owner can save and
 * restore its position, and release detaches and destroys the view.
 */
package views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import viewer.ViewerListener;

/**
 * The web view that shows pages. Links tapped on a page go to the listener, or else as messages
 * to the callbacks, relative to the page's base address, e.g. "I-2".
 */
public class BookViewer extends WebView {
    private static final String BASE_URL = "file:///android_asset/";

    /**
     * Null until setup and set to null again by release; every use checks for null, so the view
     * still runs without an owner.
     */
    private ViewerCallbacks callbacks;
    /**
     * When set, it takes links ahead of the callbacks, and it is the only thing that hears the
     * Back key.
     */
    private ViewerListener listener;
    /**
     * Its window's decor view hosts full-screen video; while it is null, every full-screen request
     * is refused.
     */
    private Activity activity;
    /**
     * False from loadHtml or onPageStarted until onPageFinished.
     */
    private boolean ready;
    /**
     * Starts false, so video stays inside the page until setAllowFullScreen(true) is called.
     */
    private boolean allowFullScreen;
    /**
     * Starts at the display density (2.0 on a screen of twice baseline density), then follows
     * onScaleChanged; getScale returns this value.
     */
    private float scale;

    public BookViewer(Context context) {
        super(context);
        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The interface object is registered only when one is given, under the name page scripts use
     * as a global; WebView exposes it to pages loaded after this call.
     */
    @SuppressLint("JavascriptInterface")
    public void setup(ViewerCallbacks callbacks, Activity activity, Object jsInterface, String jsInterfaceName) {
        this.callbacks = callbacks;
        this.activity = activity;
        if (jsInterface != null) {
            addJavascriptInterface(jsInterface, jsInterfaceName);
        }
    }

    public void setListener(ViewerListener listener) {
        this.listener = listener;
    }

    /**
     * JavaScript and DOM storage are switched on and the zoom buttons are hidden. The installed
     * client tracks readiness and scale, and it takes over link handling.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void prepare() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // A new navigation makes the page not ready until it finishes.
                ready = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // ready is set before the callback runs, so isReady() is already true inside
                // onPageLoaded.
                ready = true;
                if (callbacks != null) {
                    callbacks.onPageLoaded();
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                scale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow the link itself. That happens only when
                // callbacks exist and report a non-native page; with no callbacks, the link is
                // still intercepted.
                if (callbacks != null && !callbacks.isNativeViewer()) {
                    return false;
                }
                // Only the asset prefix is removed; an external https address passes through
                // whole.
                String link = url.startsWith(BASE_URL) ? url.substring(BASE_URL.length()) : url;
                if (listener != null) {
                    listener.onLink(link);
                } else if (callbacks != null) {
                    callbacks.onMessage(link);
                }
                // The link is consumed even when neither a listener nor callbacks exist, so it
                // then goes nowhere.
                return true;
            }
        });
    }

    /**
     * Starts the page engine; video may go full screen over the activity when allowed.
     */
    public void startViewer() {
        // The anonymous client keeps the one full-screen view it added so that the hide call can
        // remove that same view.
        setWebChromeClient(new WebChromeClient() {
            private View fullScreenView;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Calling onCustomViewHidden at once tells the page's player that full screen
                // ended, so it does not stay in that state.
                if (!allowFullScreen || activity == null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreenView = view;
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // The null check turns a second hide, or a hide after a refused show, into a
                // no-op.
                if (fullScreenView != null) {
                    ((ViewGroup) fullScreenView.getParent()).removeView(fullScreenView);
                    fullScreenView = null;
                }
            }
        });
    }

    public void setAllowFullScreen(boolean allowFullScreen) {
        this.allowFullScreen = allowFullScreen;
    }

    /**
     * Returning true consumes every long press, so no text selection or context menu starts;
     * haptic feedback is off so the consumed press does not vibrate.
     */
    public void disableLongPressSelect() {
        setLongClickable(false);
        setHapticFeedbackEnabled(false);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Pages of the app refer to its assets relative to the base address.
     */
    public void loadHtml(String html) {
        // ready is cleared before the load so isReady() stays false until this content finishes.
        // The owner's transformText runs on the HTML first, and no history URL is passed.
        ready = false;
        String text = callbacks != null ? callbacks.transformText(html) : html;
        loadDataWithBaseURL(BASE_URL, text, "text/html", "UTF-8", null);
    }

    public void clear() {
        // Goes through loadHtml, so it also clears ready and passes through transformText.
        loadHtml("");
    }

    public void evaluate(String script) {
        evaluateJavascript(script, null);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the tracked scale, which callers multiply page coordinates by to get scroll pixels.
     */
    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Fully zoomed out shows the whole page width at once.
     */
    public void setFullyZoomedOut(boolean zoomedOut) {
        // Both settings change together: overview mode zooms out to fit the content width, and the
        // wide viewport honours the page's own viewport width.
        getSettings().setLoadWithOverviewMode(zoomedOut);
        getSettings().setUseWideViewPort(zoomedOut);
    }

    public void getLocation(int[] location) {
        getLocationOnScreen(location);
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public void scrollTo(int y, boolean smooth) {
        if (smooth) {
            // Animates the "scrollY" property through setScrollY with the animator's default
            // duration; the other branch jumps at once and keeps the horizontal offset.
            ObjectAnimator.ofInt(this, "scrollY", y).start();
        } else {
            scrollTo(getScrollX(), y);
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Every change, including each frame of an animated scroll, reaches onPageSaved, so the
        // owner hears of positions often.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (callbacks != null) {
            callbacks.onPageSaved();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A size change such as a rotation asks the owner to reapply its scroll, since the layout
        // of the text has moved.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (callbacks != null) {
            callbacks.onResumeScroll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through the listener only when one is set; otherwise the WebView's own key
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            listener.onClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loading stops and the listener and callbacks are dropped first, so late page events reach no
     * one. The view is then detached and destroyed, after which it must not be used.
     */
    public void release() {
        stopLoading();
        listener = null;
        callbacks = null;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
