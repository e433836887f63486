// Stand-in for the reader library's ReaderJsInterfaceBuilder (not available): builds the object a
// chapter page's script calls as "JsInterface" (or "ParentProxy" on Bloom Player pages) and
// passes each call on to the pane on the UI thread.
package org.sil.app.android.scripture;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chapter.ChapterFragment;

public class ReaderJsInterfaceBuilder {

    public Object build(Activity activity, ChapterFragment fragment) {
        return new Bridge(activity, fragment);
    }

    public static class Bridge {
        private final Activity activity;
        private final ChapterFragment fragment;

        Bridge(Activity activity, ChapterFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @JavascriptInterface
        public void scrollToYPos(String yTop, String yBottom) {
            activity.runOnUiThread(() -> fragment.scrollToVerseRange(yTop, yBottom));
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(String id, String yTop, String yBottom) {
            activity.runOnUiThread(() -> fragment.addSectionPosition(id, yTop, yBottom));
        }

        @JavascriptInterface
        public void addVersePosition(String id, String yTop, String yBottom) {
            activity.runOnUiThread(() -> fragment.addVersePosition(id, yTop, yBottom));
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            activity.runOnUiThread(fragment::resetVersePositionsPublic);
        }

        /**
         * Takes the positions as a JSON array of {"id", "top", "bottom"}.
         */
        @JavascriptInterface
        public void addVersePositions(String json) {
            try {
                JSONArray items = new JSONArray(json);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    addVersePosition(item.getString("id"), item.getString("top"), item.getString("bottom"));
                }
                finishedUpdatingVersePositions();
            } catch (JSONException e) {
                Log.e("JsInterface", "Bad verse positions: " + json);
            }
        }

        @JavascriptInterface
        public void retrievedSelectedText(String text, int command) {
            fragment.handleSelectedTextAction(text, command);
        }

        @JavascriptInterface
        public void logMessage(String message) {
            fragment.logMessage(message);
        }

        /**
         * A message from the Bloom Player.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            activity.runOnUiThread(() -> fragment.handleBloomPlayerMessage(message));
        }
    }
}
