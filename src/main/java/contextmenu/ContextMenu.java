/*
 * At most one popup is open at a time, because show and every tap call clear first, so a new menu
 * replaces the old one. The top and bottom offsets are pixel heights the popup must keep clear of.
 * The setters must be called before show for the offsets to bound where the popup is placed.
 */
package contextmenu;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reading.ReadingSession;
import app.shell.BaseActivity;
import config.TextDirection;
import menu.ActionMenu;

/**
 * A row of icon buttons shown in a popup near a point of the screen, kept between the top and
 * bottom bars. A tap closes it and hands the item's id to the activity, which must be a Listener.
 */
public class ContextMenu {
    public interface Listener {
        void onContextMenuItemClicked(int itemId);
    }

    private final BaseActivity activity;
    private final ReadingSession session;
    private PopupWindow popup;
    private int topOffset;
    private int bottomOffset;

    public ContextMenu(BaseActivity activity, ReadingSession session) {
        this.activity = activity;
        this.session = session;
    }

    public void clear() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    public void show(ActionMenu menu, int x, int y, boolean focusable) {
        clear();
        // An empty menu shows nothing, but any earlier popup has already been closed.
        if (menu.getItems().isEmpty()) {
            return;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // In a right-to-left app layout the first item sits at the right end of the row.
        if (session.getAppState().getLayoutDirection() == TextDirection.RTL) {
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        for (final ActionMenu.Item item : menu.getItems()) {
            TextView button = new TextView(activity);
            button.setText(item.label);
            button.setTextColor(0xFF000000);
            button.setGravity(Gravity.CENTER);
            button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconId, 0, 0);
            button.setPadding(24, 12, 24, 12);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup closes before the activity handles the item; the cast below fails
                    // unless the activity implements Listener.
                    clear();
                    ((Listener) activity).onContextMenuItemClicked(item.id);
                }
            });
            row.addView(button);
        }
        // The row is measured without limits so its natural width and height are known before it
        // is placed.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = row.getMeasuredWidth();
        int height = row.getMeasuredHeight();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Centres the row on x, kept on screen: with width 300 on a 1080-pixel screen, x = 100
        // gives 0 and x = 1000 gives 780.
        int left = Math.max(0, Math.min(x - width / 2, metrics.widthPixels - width));
        // With height 100, screen height 2000 and offsets 150 and 200, y = 1900 gives 1700; when
        // the popup cannot fit, topOffset wins because max is applied last.
        int top = Math.max(topOffset, Math.min(y, metrics.heightPixels - bottomOffset - height));
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
        // Together with the background drawable, this lets a touch outside the popup dismiss it.
        popup.setOutsideTouchable(true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, left, top);
    }
}
