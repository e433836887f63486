package app.chapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.reading.Bookmark;
import config.AppState;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The configuration the share chooser reads (the app's name for the subject).
     */
    protected AppState getShareConfig() {
        return ((app.AppContext) requireActivity().getApplication()).getAppState();
    }

    protected void trackShare(String contentType, Bookmark reference) {
        if (reference != null && getShareConfig().getAnalyticsSettings().isEnabled()) {
            Log.i("AB-Analytics", String.format("TrackShareContent: type=%s, ref=%s", contentType, reference.getKey()));
        }
    }

    public boolean copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
        return true;
    }

    /**
     * A duration above 0 shows the toast for long, otherwise for short.
     */
    protected void showToast(String message, int duration) {
        Toast.makeText(requireContext(), message, duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the page the reader sees takes selections; the pager's other pages are locked.
     */
    protected boolean isSelectionLocked() {
        return !getUserVisibleHint();
    }
}
