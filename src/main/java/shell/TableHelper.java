/*
 * Checks whether a table exists by querying SQLite's schema catalog for a table of that name;
 * try-with-resources closes the cursor.
 */
package shell;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableHelper {

    public static boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { table })) {
            return cursor.getCount() > 0;
        }
    }
}
