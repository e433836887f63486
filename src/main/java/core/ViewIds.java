package core;

import app.reader.R;

public class ViewIds {
    public static final int searchText = R.id.searchText;
    public static final int searchContainer = R.id.searchContainer;
    public static final int searchButtons = R.id.searchButtons;
    public static final int searchResults = R.id.searchResults;
    public static final int controlsLayout = R.id.controlsLayout;
    public static final int closeButton = R.id.closeButton;
    public static final int hideControlsButton = R.id.hideControlsButton;
    public static final int imageView = R.id.imageView;
    public static final int ROOT_LAYOUT = R.id.rootLayout;
    public static final int CONTENT_LAYOUT = R.id.contentLayout;
    public static final int CONTENTS_LAYOUT = R.id.contentsLayout;
    public static final int MENU = R.id.menu;
    public static final int CROP_IMAGE = R.id.cropImage;
}
