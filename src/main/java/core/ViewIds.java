package core;

import app.reader.R;

public class ViewIds {
    public static final int CONTENTS_LAYOUT = R.id.contentsLayout;
    public static final int MENU = R.id.menu;
    public static final int CROP_IMAGE = R.id.cropImage;
}
