package selection;

import java.util.ArrayList;

import text.FontFace;

/**
 * The font faces the app ships.
 */
public class Selection extends ArrayList<FontFace> {
}
