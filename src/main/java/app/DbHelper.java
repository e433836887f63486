package app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Its tables are created by the classes that use them.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String NAME = "app.db";

    public DbHelper(Context context) {
        // Version 1. Since onUpgrade does nothing, raising it would leave existing tables
        // untouched.
        super(context, NAME, null, 1);
    }

    public SQLiteDatabase openDatabase() {
        // Opens the file, creating it if needed.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
