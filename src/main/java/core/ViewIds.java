package core;

import app.reader.R;

public class ViewIds {
    public static final int searchText = R.id.searchText;
    public static final int searchContainer = R.id.searchContainer;
    public static final int searchButtons = R.id.searchButtons;
}
