package text;

import java.util.ArrayList;

public class FontList extends ArrayList<FontFace> {
}
