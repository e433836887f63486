/*
 * Abstract fragment base that gives reading screens shared search buttons, theme-tinted border
 * images and null-tolerant access to the host's player, settings and reading session.
 * populateSearchButtons builds one row per button group from the app state, numbers the buttons
 * from 1, and on a press sends the matching item's normalized value to onTextSelected. The border
 * views must first be created through the add*Border* methods; layoutBorders then sizes them, and
 * loadBorderLayout decodes, tints and caches each image per path, theme and pane. The session
 * comes from setReader or is fetched lazily by getReader, and most helpers, getSettings included,
 * depend on it. onAttach requires the host activity to implement the listener interfaces declared
 * here.
 */
package app.chapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.main.AppContext;
import app.main.AppSettingsProvider;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import app.shell.PermissionUtils;
import app.shell.TextRenderer;
import audio.download.AudioDownloadManager;
import audio.download.Config;
import audio.download.PlaybackController;

import config.AudioDownloadMode;
import app.config.BorderImage;
import app.config.BorderImageRef;
import app.config.BorderPosition;
import config.ButtonGroup;
import content.ContentItem;
import content.MediaSource;
import app.config.ListConfig;
import app.config.Orientation;
import app.config.SearchItem;

import app.media.DownloadState;
import audio.download.DownloadTask;
import app.media.PlaybackSettings;
import app.media.PlaybackState;

import viewer.DownloadListener;
import app.widget.LoadingDialog;
import app.widget.SearchButton;

import app.search.SearchOptions;
import app.tabs.TabType;
import app.analytics.AnalyticsManager;
import util.ColorPrefs;
import util.MediaUtils;
import layout.LayoutMode;
import util.FileUtils;
import util.StringUtils;
import config.AppState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.sil.app.lib.common.ai.AIManager;

public abstract class SearchBaseFragment extends BaseFragment {
    private OnNeedToReloadLibraryListener reloadListener;
    /**
     * Search items in button-id order: the item at index n belongs to the button with id n + 1. It
     * is filled only when populateSearchButtons builds the buttons.
     */
    private List searchItems;
    /**
     * Null until buttons are first built; refreshSearchButtons does nothing while it is null.
     */
    private List searchButtons = null;
    private LoadingDialog loadingDialog = null;
    private Typeface searchTypeface = null;
    /**
     * Pane number, 0 for the first pane. It selects the pane background color and is part of every
     * border image cache key, so the two panes cache their tinted images separately.
     */
    private int paneIndex = 0;
    private OnFragmentDestroyedListener destroyListener;
    /**
     * Set by setReader or on the first getReader call. getSettings, getReaderSource and the
     * position getters read this field directly and return null until one of those has run.
     */
    protected ReadingSession reader;
    /**
     * Border views stay null until addTopBorderRow, addBottomBorderRow, addLeftBorder and
     * addCenterBorder create them; findBorderImageView hands back whatever is stored here.
     */
    private ImageView topBorder, topLeftBorder, topRightBorder,
            centerBorder, leftBorder,
            bottomBorder, bottomLeftBorder, bottomRightBorder;

    /**
     * The button id doubles as a 1-based index into searchItems, because populateSearchButtons
     * numbers buttons from 1 across all groups. For example, id 3 reads searchItems.get(2). The
     * handler reads the list at click time, so it sees the list that was current when the buttons
     * were last built.
     */
    private void bindSearchClick(SearchButton btn)
    {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SearchButton sb = (SearchButton)v;
                int iSearch = sb.getId();
                SearchItem si = (SearchItem)SearchBaseFragment.this.searchItems.get(iSearch - 1);
                String text = StringUtils.normalize(si.getValue());
                onTextSelected(text);
            }
        });
    }

    /**
     * The params class must match the parent the button goes into: LinearLayout params for a
     * scrolling row, RelativeLayout params for a grid row. In grid mode populateSearchButtons
     * casts them back to RelativeLayout.LayoutParams to add alignment rules. The style is applied
     * here under "search-input-buttons" and again later by refreshSearchButtons under
     * "ui.search.buttons".
     */
    private SearchButton createSearchButton(int width, int height, int margin, int padding, boolean colSpan)
    {
        SearchButton button = new SearchButton(getActivity());

        ViewGroup.MarginLayoutParams params;
        if (!colSpan)
        {
            params = new LinearLayout.LayoutParams(width, height);
        }
        else
        {
            params = new RelativeLayout.LayoutParams(width, height);
        }

        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        button.setPadding(padding, padding, padding, padding);
        button.setSingleLine();
        button.setGravity(Gravity.CENTER);
        applyTextStyle(getReader(), button,
                "search-input-buttons", this.searchTypeface);

        return button;
    }

    private Drawable tintBackground(Drawable d) {
        Bitmap b;
        Bitmap bmp = ((BitmapDrawable)d).getBitmap();
        String theme = this.getSettings().getTheme();
        b = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // Tolerance passed to every theme's white and black replacements; only the final Dark grey
        // step uses 0.
        int tolerance = 20;
        if (theme.equals("Sepia")) {
            this.applyColorFilter(b, Color.WHITE, this.getBorderColor(), tolerance);
            String textColor = this.getSettings().getContentSource().getColor("TextColor", theme);
            int tintColor = ColorPrefs.parseColor(textColor, Color.BLACK);
            this.applyColorFilter(b, Color.BLACK, tintColor, tolerance);
        } else if (theme.equals("Dark")) {
            int color = Color.rgb(197, 198, 199);
            this.applyColorFilter(b, Color.WHITE, color, tolerance);
            String textColor = this.getSettings().getContentSource().getColor("TextColor", theme);
            int tintColor = ColorPrefs.parseColor(textColor, Color.WHITE);
            this.applyColorFilter(b, Color.BLACK, tintColor, tolerance);
            this.applyColorFilter(b, color, this.getBorderColor(), 0);
        } else {
            this.applyColorFilter(b, Color.WHITE, this.getBorderColor(), tolerance);
        }
        BitmapDrawable nd = new BitmapDrawable(this.getResources(), b);
        return nd;
    }

    private void applyColorFilter(Bitmap b, int fromC, int toC, int tolerance)
    {
        ColorPrefs.replaceColor(b, fromC, toC, tolerance);
    }

    /**
     * Returns null when no image is configured for the position, when its view has not been
     * created, or when the asset cannot be read. layoutBorders treats null as "fall back to
     * WRAP_CONTENT". Otherwise it sets the drawable as the view background and returns the view's
     * adjusted params.
     */
    private ViewGroup.LayoutParams loadBorderLayout(BorderPosition type, int scaleMode, float widthRatio, float heightRatio, int height)
    {
        BorderImageRef image = this.findBorderImage(type);
        String path = "";
        if (image != null)
            path = image.getPath();

        ImageView iv = this.findBorderImageView(type);
        ViewGroup.LayoutParams layout = null;
        if ((StringUtils.isNotEmpty(path)
                && (iv != null)))
        {
            // The tint depends on the theme and the border color depends on the pane, so both are
            // part of the key. An example key is "borders/top.png_Dark_1". A cache hit returns the
            // already tinted drawable and skips decoding and tinting.
            String key = path + "_" + this.getSettings().getTheme() + "_" + this.getPane();
            Object obj = this.getSettingsProvider().getImageCache().get(key);
            Drawable d;
            if (obj != null) {
                d = (Drawable) obj;
                layout = this.adjustBorderLayout(iv, d, scaleMode, widthRatio, heightRatio, height);
                this.setBorderBackground(iv, d);
            } else {
                // try-with-resources closes the asset stream. If an IOException occurs, it is
                // logged, the view keeps its old background and the method returns null. A newly
                // decoded image is cached only after tinting, so later hits never tint it twice.
                try (InputStream ims = this.getAssetManager().open(path)) {
                    Drawable bg = Drawable.createFromStream(ims, null);
                    bg = this.tintBackground(bg);
                    layout = this.adjustBorderLayout(iv, bg, scaleMode, widthRatio, heightRatio, height);
                    this.setBorderBackground(iv, bg);
                    this.getSettingsProvider().getImageCache().put(key, bg);
                } catch (IOException ex) {
                    Log.e("Images", "Failed to load border image: " + ex.getMessage());
                }
            }
        }
        return layout;
    }

    /**
     * Scale mode 5: the height is forced to the given value, and the ratio arguments are ignored.
     */
    private void applyBorderHeight(BorderPosition type, int height) {
        loadBorderLayout(type, 5, 0, 0, height);
    }

    /**
     * Scale mode 4: the width scales by the ratio and the height follows the image's aspect ratio.
     * The returned params feed the height of the matching edge.
     */
    private ViewGroup.LayoutParams applyBorderWidthRatio(BorderPosition type, float widthRatio) {
        return loadBorderLayout(type, 4, widthRatio, 0, 0);
    }


    /**
     * Picks the portrait or landscape border image from the current orientation. A detached
     * fragment counts as landscape, since isPortrait is then false.
     */
    private BorderImage findBorderImage(BorderPosition type) {
        Orientation orientation = isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        AppState appState = this.getReader().getAppState();
        return appState.getListConfigLazy().getBorderImage(type, orientation);
    }

    /**
     * Looks up the localized message by resource id and replaces "%filename%" with the name
     * returned by StringUtils.getFileName. When the localized text is empty, no message is shown.
     */
    private void showMissingFile(String filename, String resId) {
        String shortName = StringUtils.getFileName(filename);
        String s = localize(resId);
        if (StringUtils.isNotEmpty(s)) {
            s = s.replaceAll("%filename%", shortName);
            showMessage(s);
        }
    }

    // Scale modes: 1 height, 2 width, 3 width and height, 4 proportional to width, 5 fixed height
    private ViewGroup.LayoutParams adjustBorderLayout(ImageView imgBorder, Drawable d, int scaleMode, float widthRatio, float heightRatio, int height) {
        // This mutates the view's existing params object, which createBorderImageView always sets,
        // and returns it, so callers see the final sizes. Any scale mode not listed leaves the
        // sizes unchanged but still reapplies the params.
        ViewGroup.LayoutParams layoutParams = imgBorder.getLayoutParams();
        int icx;
        switch (scaleMode) {
            case 4:
                // Example: a 100x40 image with widthRatio 1.5 gets width 150. The aspect ratio v
                // is 2.5, so the height is 150 / 2.5 = 60.
                icx = (int) (d.getIntrinsicWidth() * widthRatio);
                float v = (float)d.getIntrinsicWidth() /(float)d.getIntrinsicHeight();
                layoutParams.width = icx;
                layoutParams.height = (int)( (float) icx / v);
                break;
            case 3:
                icx = (int)(d.getIntrinsicWidth() * widthRatio);
                int icy = (int)(d.getIntrinsicHeight() * heightRatio);
                layoutParams.width = icx;
                layoutParams.height = icy;
                break;
            case 1:
                layoutParams.height = (int)(d.getIntrinsicHeight() * heightRatio);
                break;
            case 2:
                layoutParams.width = (int) (d.getIntrinsicWidth() * widthRatio);
                break;
            case 5:
                layoutParams.height = height;
                break;
        }
        imgBorder.setLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * Reads the measured height, which is 0 both before the row exists and before the first layout
     * pass.
     */
    protected int getTopBorderHeight() {
        return this.topBorder != null ? this.topBorder.getHeight() : 0;
    }

    /**
     * Both corners wrap their content; the middle edge has width 0 and weight 1, so it takes
     * whatever width the corners leave.
     */
    protected void addBottomBorderRow(LinearLayout mainLayout) {
        LinearLayout lay = new LinearLayout(getActivity());
        // Left corner, stretching edge, right corner.
        lay.setOrientation(LinearLayout.HORIZONTAL);
        lay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.bottomLeftBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lay.addView(this.bottomLeftBorder);
        this.bottomBorder = this.createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        lay.addView(this.bottomBorder);
        this.bottomRightBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lay.addView(this.bottomRightBorder);
        mainLayout.addView(lay);
    }

    /**
     * Hook that returns false here, so layoutBorders does nothing unless a subclass overrides this
     * to return true.
     */
    protected boolean isBorderEnabled() {
        return false;
    }

    /**
     * Border view that findBorderImageView returns for LEFT in left-to-right layouts and for RIGHT
     * in right-to-left ones. getBorderWidth measures it.
     */
    protected void addCenterBorder(LinearLayout mainLayout) {
        this.centerBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mainLayout.addView(centerBorder);
    }

    /**
     * Dismisses only while the activity is attached and not closing. The field still holds the old
     * dialog afterwards.
     */
    protected void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            BaseActivity activity = this.getBaseActivity();
            if ((activity != null) && !activity.isClosing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Replaces the current selection with the new text and puts the cursor right after it. min and
     * max make a selection made backwards work too. Example: in "abcdef" with the selection from 4
     * to 2, inserting "X" gives "abXef" with the cursor at 3.
     */
    protected void insertTextAtCursor(String insertedText, EditText field) {
        String text = field.getText().toString();
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
        text = (text.substring(0, start) + insertedText) +
                text.substring(end);
        field.setText(text);
        field.setSelection(start + insertedText.length());
    }

    /**
     * Border view that findBorderImageView returns for RIGHT in left-to-right layouts and for LEFT
     * in right-to-left ones.
     */
    protected void addLeftBorder(LinearLayout mainLayout) {
        this.leftBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mainLayout.addView(leftBorder);
    }

    /**
     * Assumes the fragment is attached; there is no null check on the activity.
     */
    protected boolean isNavigationVisible() {
        BaseActivity activity = this.getBaseActivity();
        return activity.isNavigationVisible();
    }

    /**
     * Same three-part layout as the bottom row: two wrap-content corners around a weighted top
     * edge. getTopBorderHeight measures that edge.
     */
    protected void addTopBorderRow(LinearLayout mainLayout) {
        LinearLayout mainlay = new LinearLayout(getActivity());
        mainlay.setOrientation(LinearLayout.HORIZONTAL);
        mainlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.topLeftBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mainlay.addView(this.topLeftBorder);
        this.topBorder = this.createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        mainlay.addView(this.topBorder);
        this.topRightBorder = this.createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mainlay.addView(this.topRightBorder);
        mainLayout.addView(mainlay);
    }

    protected boolean hasSearchFeature() {
        AppContext activity = this.getHostActivity();
        return activity.hasSearchFeature();
    }

    /**
     * Only the layout setting value 1 means right-to-left. A missing setting defaults to 0, and
     * any other value counts as left-to-right.
     */
    protected boolean isRightToLeft() {
        int direction = this.getSettings().getLayoutSettings().getInt("layout-direction", 0);
        return direction == 1;
    }

    /**
     * Nothing happens when the app state has no button list or no layout is given. The typeface is
     * looked up on every call. Width and height default to 30 and 35 dp when the setting is
     * missing or not positive, and are converted to pixels.
     */
    protected void populateSearchButtons(LinearLayout mainLayout) {
        AbstractCollection sbEntries = this.getReader().getAppState().getButtonList();
        boolean colSpan = this.usesGridLayout();
        this.searchTypeface = this.getFontProvider().findTypefaceByName(this.getHostActivity(), this.getReader(), "ui.search.buttons");
        if ((sbEntries != null) &&
                (mainLayout != null)) {
            int margin = this.dpToPx(2);
            int padding = this.dpToPx(1);
            int width = this.getDimension("ui.search.buttons",
                    "width", 30);
            int height = this.getDimension("ui.search.buttons",
                    "height", 35);
            int id = 1;
            // Search input buttons are always laid out left to right.
            ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_LTR);
            // Buttons are built only into an empty layout, so a repeated call keeps the existing
            // buttons and lists and just restyles them below.
            if (mainLayout.getChildCount() == 0) {
                this.searchItems = new ArrayList();
                this.searchButtons = new ArrayList();
                // Each button group gets its own row. In linear mode the row is a
                // HorizontalScrollView wrapping a horizontal LinearLayout; in grid mode it is a
                // full-width RelativeLayout.
                for (Object o : sbEntries) {
                    ButtonGroup sb = (ButtonGroup)o;
                    ViewGroup sbanchor = mainLayout;

                    if (!colSpan) {
                        HorizontalScrollView scrl = new HorizontalScrollView(getActivity());
                        scrl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        mainLayout.addView(scrl);
                        LinearLayout hscroll = new LinearLayout(getActivity());
                        hscroll.setOrientation(LinearLayout.HORIZONTAL);
                        scrl.addView(hscroll);
                        sbanchor = hscroll;
                    }
                    else {
                        // add new row
                        RelativeLayout gridRow = new RelativeLayout(getActivity());
                        gridRow.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        mainLayout.addView(gridRow);
                        sbanchor = gridRow;
                    }

                    SearchButton lastbutton = null;
                    for (Object o2 : sb.getItems()) {
                        SearchItem currentSB = (SearchItem)o2;
                        SearchButton btn = this.createSearchButton(width, height, margin, padding,
                                colSpan);
                        btn.setText(StringUtils.normalize(currentSB.getLabel()));
                        // Ids keep counting across all groups. With two groups of three, the
                        // second group's buttons get ids 4 to 6, which matches their positions in
                        // searchItems.
                        btn.setId(id++);

                        // In grid mode the first button of a row is pinned to the right edge and
                        // each following button is placed to the left of the one before it. A row
                        // therefore fills from right to left.
                        if (colSpan) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                            if (lastbutton == null)
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            else
                                params.addRule(RelativeLayout.LEFT_OF, lastbutton.getId());
                        }
                        sbanchor.addView(btn);
                        lastbutton = btn;
                        this.bindSearchClick(btn);
                        this.searchItems.add(currentSB);
                        this.searchButtons.add(btn);
                    }
                }
            }
            // Always restyles the current buttons, whether they were just built or already
            // existed.
            this.refreshSearchButtons();
        }
    }

    protected boolean isPlayerReady() {
        Config player = getPlayer();
        return player != null && player.isReady();
    }

    /**
     * With no player the state is OFF, so this returns false.
     */
    protected boolean isPlaying() {
        return getPlaybackState() == PlaybackState.PLAYING;
    }

    @Override
    protected int getContentHeight() {
        BaseActivity activity = this.getBaseActivity();
        return activity.getContentHeight();
    }

    /**
     * Static, so it can be called without a fragment instance. It decides from the app state's
     * download mode and, for the wifi-only mode, from the current connection.
     */
    public static boolean shouldAutoDownload(AppState settings, Context context) {
        AudioDownloadMode downloadMode = settings.getAudioDownloadMode();
        boolean result;
        switch (downloadMode) {
            case AUTOMATIC:
                result = true;
                break;
            case AUTOMATIC_IF_WIFI:
                // Automatic-if-wifi needs a connected wifi network. Every mode other than the two
                // automatic ones never downloads on its own.
                result = PermissionUtils.isWifiConnected(context);
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    protected int getContentWidth() {
        BaseActivity bActivity = this.getBaseActivity();
        return (bActivity != null ? bActivity.getContentWidth() : 0);
    }

    /**
     * Returns false only when an exception is thrown. It returns true even if the clipboard
     * service is unavailable and nothing was copied.
     */
    public boolean copyToClipboard(Context context, String text) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("Copied Text", text);
            if (clipboard != null)
                clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    protected boolean isSyncEnabled() {
        AppContext appContext = this.getHostActivity();
        return appContext.isSyncEnabled();
    }

    /**
     * A weight of 0 or more gives weighted LinearLayout params; the callers here pass 0 for
     * corners and 1 for stretching edges, and only a negative weight gives plain params. FIT_XY
     * together with adjusted bounds lets an image fill the view.
     */
    protected ImageView createBorderImageView(int width, int height, float weight) {
        ImageView border = new ImageView(getActivity());
        LinearLayout.LayoutParams lay = weight >= 0 ? new LinearLayout.LayoutParams(
                width, height, weight) : new LinearLayout.LayoutParams(width,
                height);
        border.setLayoutParams(lay);
        border.setAdjustViewBounds(true);
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        return border;
    }

    /**
     * True when getReader can resolve a session. As a side effect, the session from the host gets
     * cached.
     */
    protected boolean hasBook() {
        return this.getReader() != null;
    }

    /**
     * Height 0 with weight 1 makes the row share the vertical space of a vertical parent with its
     * sibling rows.
     */
    protected LinearLayout createRowLayout() {
        LinearLayout mainlay = new LinearLayout(getActivity());
        mainlay.setOrientation(LinearLayout.HORIZONTAL);
        mainlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        return mainlay;
    }

    protected boolean usesGridLayout() {
        return false;
    }

    /**
     * FOLDER, DOWNLOAD and FCBH sources reuse the local file when it exists; otherwise an
     * AudioDownloadTask is started, and it reports to the handler itself. ASSETS sources are
     * copied into the temp media folder. For the reused or copied file, onComplete is called
     * synchronously on this thread. Any other source type neither starts a task nor calls the
     * handler.
     */
    protected void handleDownload(Segment seg, DownloadListener downloadHandler) {
        ContentItem binfo = seg.getContentItem();
        MediaSource src = this.getReader().getMediaSource(binfo);
        DownloadTask job = new DownloadTask(
                getReaderSource(), src, binfo);
        boolean fileReady = false;
        switch (src.getSourceType()) {
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                if (!(binfo.hasLocalFile()
                        && FileUtils.fileExists(binfo.getLocation())))
                {
                    new AudioDownloadTask(job, downloadHandler).execute();
                }
                else
                {
                    job.getTarget().setFilePath(binfo.getLocation());
                    fileReady = true;
                }
                break;
            case ASSETS:
                // The copy is always named "input" plus the extension of the main file name, even
                // when the alternate name is copied. Example: "song.mp3" becomes "<temp media
                // dir>/input.mp3".
                String tempMediaDir = this.getTempMediaDir();
                tempMediaDir = MediaUtils.joinPath(tempMediaDir,
                        "input" + "." + StringUtils.getFileExtension(binfo.getFileName()));
                String fileName;
                if (binfo.hasAlternateFileName())
                    fileName = binfo.getAlternateFileName();
                else
                    fileName = binfo.getFileName();
                MediaUtils.copyAsset(this.getHostActivity(),fileName,tempMediaDir);
                job.getTarget().setFilePath(tempMediaDir);
                fileReady = true;
                break;
        }
        if (fileReady) {
            downloadHandler.onComplete(job);
        }
    }

    /**
     * Allowed only when the fragment is attached and the activity is not in portrait.
     */
    protected boolean canNavigate() {
        BaseActivity activity = this.getBaseActivity();
        return activity != null && !activity.isPortrait();
    }

    /**
     * Restyles every built button with the search button typeface looked up by
     * populateSearchButtons. It does nothing before the buttons exist.
     */
    protected void refreshSearchButtons() {
        if (this.searchButtons != null) {
            for (Object o : this.searchButtons) {
                TextView btn = (TextView) o;
                this.applyTextStyle(this.getReader(), btn,
                        "ui.search.buttons", this.searchTypeface);
            }
        }
    }

    protected boolean hasSearch() {
        return this.getBaseActivity().hasSearch();
    }

    /**
     * Returns null when the fragment has no host.
     */
    protected AIManager getAiManager() {
        AppContext appContext = this.getHostActivity();
        if (appContext != null) {
            return appContext.getAIManager();
        }
        return null;
    }

    protected int getCurrentPage() {
        BaseActivity bActivity = this.getBaseActivity();
        return bActivity.getCurrentPage();
    }

    protected Segment findSegment(Chapter bookRef, AudioSettings position) {
        Segment segmentRef = null;
        if (bookRef != null) {
            segmentRef = bookRef.findSegment(position);
        }
        return segmentRef;
    }

    /**
     * Reports OFF when there is no player, so callers never get null.
     */
    protected PlaybackState getPlaybackState() {
        Config player = this.getPlayer();
        return player != null ? player.getState()
                : PlaybackState.OFF;
    }

    /**
     * Scales the configured border image size to the content area. In landscape, or when the
     * configured width is at least the height, the two dimensions are swapped. Example: landscape
     * with a 320x480 config gives ratioX = contentWidth / 480 and ratioY = contentHeight / 320. In
     * portrait the same config gives contentWidth / 320 and contentHeight / 480.
     */
    protected void layoutBorders() {
        if (this.isBorderEnabled()) {
            ListConfig lc = getSettings().getListConfigLazy();
            int nImageX = lc.getWidth();
            int nImageY = lc.getHeight();

            float ratioX, ratioY;
            if (!isPortrait() || (nImageX >= nImageY))
            {
                ratioX = ((float) this.getContentWidth())
                        / ((float) nImageY);
                ratioY = ((float) this.getContentHeight())
                        / ((float) nImageX);
            }
            else
            {
                ratioX = ((float) this.getContentWidth())
                        / ((float) nImageX);
                ratioY = ((float) this.getContentHeight())
                        / ((float) nImageY);
            }

            // The corner is sized first so that its resulting height fixes the height of the top
            // edge, keeping corner and edge the same height; without a corner the edge keeps its
            // own height. The bottom row is paired the same way below.
            ViewGroup.LayoutParams topParams = this.applyBorderWidthRatio(BorderPosition.TOP_LEFT, ratioX);
            this.applyBorderHeight(BorderPosition.TOP, topParams != null ? topParams.height : ViewGroup.LayoutParams.WRAP_CONTENT);

            // The right corners are sized on their own; their height does not feed into any edge.
            this.applyBorderWidthRatio(BorderPosition.TOP_RIGHT, ratioX);

            // Scale mode 2 scales only the width of the side edges by ratioX; their height comes
            // from the view's MATCH_PARENT params.
            this.loadBorderLayout(BorderPosition.LEFT, 2, ratioX, ratioY, 0);
            this.loadBorderLayout(BorderPosition.RIGHT, 2, ratioX, ratioY, 0);

            ViewGroup.LayoutParams bottomLeft = this.applyBorderWidthRatio(BorderPosition.BOTTOM_LEFT, ratioX);
            this.applyBorderHeight(BorderPosition.BOTTOM, bottomLeft != null ? bottomLeft.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            this.applyBorderWidthRatio(BorderPosition.BOTTOM_RIGHT, ratioX);
        }
    }

    /**
     * Returns null with no host; the playback getters below turn that into OFF or null.
     */
    protected Config getPlayer() {
        AppContext appContext = this.getHostActivity();
        Config player = null;
        if (appContext != null) {
            player = appContext.getAudioPlayer();
        }
        return player;
    }

    /**
     * Asks the host to reload the library only when no session can be resolved. It relies on
     * reloadListener having been set in onAttach.
     */
    protected void reloadLibrary() {
        if (!this.hasBook()) {
            reloadListener.onNeedToReloadLibrary();
        }
    }

    protected MediaSource findMediaSource(Segment seg) {
        return seg != null ? this.findContentSource(seg
                .getSourceId()) : null;
    }

    /**
     * Receives the normalized value of a pressed search button. Here it does nothing.
     */
    protected void onTextSelected(String text) {
        // Override in subclasses that need it
    }

    /**
     * Parses the themed background color for this pane, with white as the default passed to
     * parseColor. tintBackground uses it as the target for white pixels.
     */
    protected int getBorderColor() {
        return ColorPrefs.parseColor(this.getBackgroundColorKey(), Color.WHITE);
    }

    public void setReader(ReadingSession reader) {
        this.reader = reader;
    }

    /**
     * In two-pane mode pane 0 reads "ui.pane1" and any other pane reads "ui.pane2"; otherwise
     * "ui.background" is used. The method returns the themed "background-color" value for that
     * key, not the key itself.
     */
    protected String getBackgroundColorKey() {
        String k;
        if (this.getSettings().getLayoutMode() == LayoutMode.TWO_PANE)
        {
            if (this.getPane() == 0)
            {
                k = "ui.pane1";
            }
            else
            {
                k = "ui.pane2";
            }
        }
        else
        {
            k = "ui.background";
        }
        k = this.getSettings().getThemedValue(k, "background-color");
        return k;
    }

    /**
     * Changes the border cache key and the background color used by images loaded from then on.
     * Images already applied are not reloaded.
     */
    public void setPane(int v) {
        paneIndex = v;
    }

    protected PlaybackSettings getPlaybackSettings()
    {
        Config player = this.getPlayer();
        return player != null ? player.getPlaybackSettings()
                : null;
    }

    /**
     * The image is set as the view background, and backgrounds stretch to the view bounds. Its
     * size therefore comes entirely from the params set in adjustBorderLayout.
     */
    protected void setBorderBackground(View cv, Drawable d) {
        cv.setBackground(d);
    }

    protected PlaybackState getPlaybackMode() {
        Config player = this.getPlayer();
        return player != null ? player.getMode() : PlaybackState.OFF;
    }

    protected void showAudioNotFound(String filename) {
        this.showMissingFile(filename, "Audio_File_Not_Found");
    }

    /**
     * Only the plans and contents tabs depend on what the session holds; every other tab is
     * enabled.
     */
    @Override
    protected boolean isTabEnabled(TabType uiPage) {
        boolean enabled = true;
        switch (uiPage) {
            case PLANS:
                enabled = this.getReader().hasPlans();
                break;
            case CONTENTS:
                enabled = this.getReader().hasContents();
                break;
        }
        return enabled;
    }

    /**
     * A setting value that parses to zero or below falls back to the default. The result is always
     * converted from dp to pixels; for example, a missing width gives dpToPx(30).
     */
    protected int getDimension(String key, String classname, int defValue) {
        String sval = this.getSettings().getStringValue(key, classname);
        int nval = StringUtils.parseInt(sval);
        if (nval <= 0) {
            nval = defValue;
        }
        return this.dpToPx(nval);
    }

    /**
     * Closes any open dialog first, so the field only ever tracks one dialog.
     */
    protected void showLoadingDialog() {
        this.dismissLoadingDialog();
        this.loadingDialog = LoadingDialog.show(this.getActivity());
    }

    @Override
    protected boolean isPortrait() {
        BaseActivity activity = this.getBaseActivity();
        return activity != null && activity.isPortrait();
    }

    /**
     * Returns null without a session. The border and search code calls methods on the result
     * directly, so it must run only once a session exists.
     */
    protected AppState getSettings()
    {
        return hasBook() ? reader.getAppState() : null;
    }

    protected void showVideoNotFound(String filename) {
        this.showMissingFile(filename, "Video_File_Not_Found");
    }

    /**
     * Requires a current book whose feature settings are enabled and enabled analytics. With no
     * current book it returns false.
     */
    @Override
    protected boolean isDownloadAllowed() {
        boolean result = false;
        Book bookRef = this.getReader().getCurrentBook();
        if (bookRef != null) {
            result = bookRef.getFeatureSettings().isEnabled();
            if (result) {
                result = this.getAnalytics().isEnabled();
            }
        }
        return result;
    }

    /**
     * Reads the field rather than calling getReader, so it stays null until the session has been
     * set or fetched.
     */
    protected Chapter getReaderSource() {
        return reader != null
                ? reader.getOverrideChapter()
                : null;
    }

    protected int getPageIndex(int eTab) {
        // The local variable shadows the field; it resolves the session through getReader and
        // assumes one exists.
        ReadingSession reader = this.getReader();
        return reader.getTabIndex(eTab);
    }

    protected void stopPlayback() {
        Config player = this.getPlayer();
        if (player != null)
            player.stop();
    }

    protected AudioSettings getCurrentPosition()
    {
        return reader != null
                ? reader.getCurrentVerse()
                : null;
    }

    protected AudioSettings getPreviousPosition()
    {
        return reader != null
                ? reader.getPreviousVerse()
                : null;
    }

    /**
     * In right-to-left layouts the left and right corner positions are swapped. The side edges map
     * as follows: left-to-right sends LEFT to centerBorder and RIGHT to leftBorder; right-to-left
     * sends LEFT to leftBorder and RIGHT to centerBorder. Any other position yields null, and
     * loadBorderLayout then skips it.
     */
    protected ImageView findBorderImageView(BorderPosition type) {
        boolean rightToLeft = this.isRightToLeft();

        switch (type) {
            case TOP:
                return this.topBorder;
            case LEFT:
                if (rightToLeft) {
                    return this.leftBorder;
                }
                break;
            case RIGHT:
                if (rightToLeft) {
                    break;
                }
                return this.leftBorder;
            case BOTTOM:
                return this.bottomBorder;
            case TOP_LEFT:
                return rightToLeft ? this.topRightBorder : this.topLeftBorder;
            case BOTTOM_LEFT:
                return rightToLeft ? this.bottomRightBorder : this.bottomLeftBorder;
            case TOP_RIGHT:
                return rightToLeft ? this.topLeftBorder : this.topRightBorder;
            case BOTTOM_RIGHT:
                return rightToLeft ? this.bottomLeftBorder : this.bottomRightBorder;
            default:
                return null;
        }
        return this.centerBorder;
    }

    /**
     * Returns null when there is no current book or its feature settings are disabled; otherwise
     * it looks up the search options by the book's feature id.
     */
    protected SearchOptions getSearchOptions() {
        SearchOptions result = null;
        Book book = getReader().getCurrentBook();
        if (book != null && book.getFeatureSettings().isEnabled())
        {
            String id = book.getFeatureSettings().getId();
            result = getSettings().getSearchOptionsList().findById(id);
        }
        return result;
    }

    protected AnalyticsManager getAnalytics() {
        return this.getBaseActivity().getAnalyticsManager();
    }

    /**
     * Measured width of centerBorder: 0 before that view exists or before layout.
     */
    protected int getBorderWidth() {
        return centerBorder != null ? centerBorder.getWidth() : 0;
    }

    /**
     * The host's session is fetched only while the field is null and is cached afterwards, so a
     * session set through setReader is never replaced here.
     */
    protected ReadingSession getReader() {
        if (reader == null)
        {
            AppContext bActivity = getHostActivity();
            reader = bActivity != null ? bActivity.getReadingSession()
                    : null;
        }
        return reader;
    }

    /**
     * Each cast throws a ClassCastException naming the missing interface, so the host activity
     * must implement all three. A context that is not an Activity is skipped and leaves the
     * listeners null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity) {
            try {
                this.destroyListener = (OnFragmentDestroyedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() +
                        " must implement OnFragmentDestroyedListener");
            }

            try {
                this.reloadListener = (OnNeedToReloadLibraryListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() +
                        " must implement OnNeedToReloadLibraryListener");
            }

            try {
                this.bottomMenuListener = (OnBottomNavigationMenuListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() +
                        " must implement OnBottomNavigationMenuListener");
            }
        }

    }

    /**
     * Notifies the host after the base class has finished its own destruction. This needs
     * destroyListener from onAttach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyListener.onFragmentDestroyed(this);
    }

    protected AudioDownloadManager getAudioDownloadManager() {
        AppSettingsProvider settingsProvider = this.getSettingsProvider();
        return settingsProvider != null ? settingsProvider.getAudioDownloadManager()
                : null;
    }

    /**
     * Output folder keyed by the session's app name; buildUniqueFileName places exported files
     * here.
     */
    protected String getOutputDirectory() {
        return this.getPermissionUtils().getOutputFolder(this.getSession().getAppName());
    }

    /**
     * Uses the app's external files folder, falling back to internal storage when
     * getExternalFilesDir returns null (external storage unavailable), and appends temp/media.
     */
    public String getTempMediaDir() {
        File filesRef = this.getHostActivity().getExternalFilesDir(null);
        String tempFolder = "temp";
        String mediaFolder = "media";
        String outdir;
        if (filesRef == null) {
            outdir = this.getHostActivity().getFilesDir().getAbsolutePath();
        } else
            outdir = (filesRef).getAbsolutePath();

        outdir = MediaUtils.buildPath(outdir, tempFolder, mediaFolder);
        return outdir;
    }

    /**
     * Tries "name.format" first, then "name (1).format", "name (2).format" and so on, until no
     * file exists. Example: if "John_3_16.mp3" exists, the result is "John_3_16 (1).mp3".
     */
    protected String buildUniqueFileName(Bookmark verse,
                                         String format) {
        String rawFileName = this.buildFileBaseName(verse);
        String outputDir = this.getOutputDirectory();
        String fullFileName = MediaUtils.joinPath(outputDir, rawFileName + "." +
                format);
        int nFile = 0;
        while (FileUtils.fileExists(fullFileName)) {
            nFile++;
            fullFileName = MediaUtils.joinPath(outputDir, rawFileName + " (" + nFile + ")." +
                    format);
        }
        return fullFileName;
    }

    /**
     * With a known chapter the name is its short name, or its full name when that is empty, with
     * spaces turned into underscores and the chapter and verses appended. Example: "1 John", 3,
     * "16" gives "1_John_3_16". Without a chapter a timestamp is used instead, formatted with
     * Locale.US so the digits are always ASCII.
     */
    protected String buildFileBaseName(Bookmark verse) {
        String sourceCol = verse.getBookCollection();
        String rawFileName = "";
        Book bookRef = getReader().findBookByCode(sourceCol);
        Chapter chapter = bookRef != null ? bookRef.getChapter(verse.getBookId()) : null;
        if (chapter != null) {
            rawFileName = chapter.getShortName();
            if (StringUtils.isEmpty(rawFileName)) {
                rawFileName = chapter.getName();
            }
            rawFileName = rawFileName.replace(" ", "_");
            rawFileName = rawFileName + "_" + verse.getChapter() + "_" +
                    verse.getVerses();
        } else {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss",
                    Locale.US);
            rawFileName = dateFormat.format(cal.getTime());
        }
        return rawFileName;
    }

    protected int getPane()
    {
        return this.paneIndex;
    }

    protected PermissionManager createPermissionManager() {
        return new PermissionManager(this.getActivity());
    }

    protected PlaybackSettings getPlayerController() {
        Config player = getPlayer();
        return player != null ? player.getControllerSettings() : null;
    }


    /**
     * Download task used by handleDownload; it reads the download state from the settings provider
     * and returns null when there is none.
     */
    protected class AudioDownloadTask extends BaseFragment.BaseDownloadTask {
        public AudioDownloadTask(DownloadTask jobRef,
                              DownloadListener downloadHandler)
        {
            super(jobRef, downloadHandler);
        }

        @Override
        protected DownloadState getDownloadState() {
            AppSettingsProvider settingsProvider = getSettingsProvider();
            return settingsProvider != null ?
                    settingsProvider.getDownloadState() : null;
        }
    }

    public interface OnNeedToReloadLibraryListener {
        void onNeedToReloadLibrary();
    }

    /**
     * Returns null with no host. getPermissionUtils and getFontManager dereference it without
     * checking.
     */
    protected AppSettingsProvider getSettingsProvider() {
        final AppContext baseActivityRef = this.getHostActivity();
        return baseActivityRef != null ? baseActivityRef
                .getSettingsProvider() : null;
    }

    protected PermissionUtils getPermissionUtils()
    {
        AppSettingsProvider settingsProvider = this.getSettingsProvider();
        return settingsProvider.getPermissionUtils();
    }

    protected TextRenderer getFontManager()
    {
        return this.getSettingsProvider().getTextRenderer();
    }

    protected PlaybackController getPlaybackController() {
        AppContext baseActivityRef = this.getHostActivity();
        return baseActivityRef != null ? baseActivityRef
                .getPlaybackController() : null;
    }

    public interface OnFragmentDestroyedListener {
        void onFragmentDestroyed(SearchBaseFragment fragment);
    }

    /**
     * The host activity must also implement AppContext, or the cast throws. A null activity casts
     * to null.
     */
    protected AppContext getHostActivity() {
        return (AppContext) this.getBaseActivity();
    }

    /**
     * Assumes an attached activity, as does getMargin below.
     */
    protected int getFontSize() {
        BaseActivity bActivity = this.getBaseActivity();
        return bActivity.getFontSize();
    }

    protected int getMargin() {
        BaseActivity bActivity = this.getBaseActivity();
        return bActivity.getMargin();
    }
}
