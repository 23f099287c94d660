package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one user's database (a name such as "user_10001.db") for the parts that read and write
 * its tables; close() releases it. The study tables themselves are made by StudyDatabaseHelper.
 */
public class SqliteTableOperator extends SQLiteOpenHelper {

    public SqliteTableOperator(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
