package fonts;

import java.util.ArrayList;

import text.FontFace;

public class FontList extends ArrayList<FontFace> {
}
