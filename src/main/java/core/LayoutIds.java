package core;

import app.reader.R;

public class LayoutIds {
    public static final int searchEntry = R.layout.search_entry;
    public static final int imageViewer = R.layout.image_viewer;
    public static final int CHAPTER_FRAGMENT = R.layout.chapter_fragment;
    public static final int CONTENTS = R.layout.contents;
    public static final int CROP = R.layout.crop;
}
