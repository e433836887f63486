package core;

import app.reader.R;

public class LayoutIds {
    public static final int imageViewer = R.layout.image_viewer;
}
