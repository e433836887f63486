/*
 * Maps Bible book codes to English names through two parallel arrays that share an index, and
 * tells whether a code is a Bible book or in the New Testament. Each lookup scans the code array
 * from the start, ignoring case.
 */
package app.reading;

/**
 * English names of the Bible books by their standard three-letter codes.
 */
public class LanguageUtils {
    private static final String[] CODES = {
        "GEN", "EXO", "LEV", "NUM", "DEU", "JOS", "JDG", "RUT", "1SA", "2SA", "1KI", "2KI", "1CH",
        "2CH", "EZR", "NEH", "EST", "JOB", "PSA", "PRO", "ECC", "SNG", "ISA", "JER", "LAM", "EZK",
        "DAN", "HOS", "JOL", "AMO", "OBA", "JON", "MIC", "NAM", "HAB", "ZEP", "HAG", "ZEC", "MAL",
        "MAT", "MRK", "LUK", "JHN", "ACT", "ROM", "1CO", "2CO", "GAL", "EPH", "PHP", "COL", "1TH",
        "2TH", "1TI", "2TI", "TIT", "PHM", "HEB", "JAS", "1PE", "2PE", "1JN", "2JN", "3JN", "JUD",
        "REV"
    };
    /**
     * Kept in the same order as CODES: the name at index i belongs to the code at index i, so an
     * entry added to one array needs its partner at the same place in the other.
     */
    private static final String[] NAMES = {
        "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth",
        "1 Samuel", "2 Samuel", "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles", "Ezra",
        "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Songs",
        "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos",
        "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah",
        "Malachi", "Matthew", "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians",
        "2 Corinthians", "Galatians", "Ephesians", "Philippians", "Colossians", "1 Thessalonians",
        "2 Thessalonians", "1 Timothy", "2 Timothy", "Titus", "Philemon", "Hebrews", "James",
        "1 Peter", "2 Peter", "1 John", "2 John", "3 John", "Jude", "Revelation"
    };
    /**
     * Index of MAT in CODES; the 39 codes before it are the Old Testament books.
     */
    private static final int FIRST_NEW_TESTAMENT = 39;

    private static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) {
            // Ignores case, so "mat" finds MAT; a null code matches nothing and gives -1.
            if (CODES[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isBibleBook(String code) {
        return indexOf(code) >= 0;
    }

    /**
     * The code itself for a book that is not in the Bible.
     */
    public static String getBookName(String code) {
        int index = indexOf(code);
        return index >= 0 ? NAMES[index] : code;
    }

    public static boolean isNewTestament(String code) {
        // An unknown code gives -1, which is below the bound, so it counts as not in the New
        // Testament.
        return indexOf(code) >= FIRST_NEW_TESTAMENT;
    }
}
