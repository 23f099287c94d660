package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Prepares the word dictionaries when the application starts. Each language's dictionary is an
 * SQLite file "<lang_id>.db3" in dictDir with one table Word; dictFileName names the file in use
 * ("" while the current language has none).
 */
public class AppInitializer {
    public static String dictDir = "";
    public static String dictFileName = "";

    /**
     * Sets dictDir and makes sure the English dictionary ("1.db3"), which the word book takes as
     * present, exists: a new one starts empty and is filled by the dictionary updates (dict_check,
     * dict_upgrade).
     */
    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "dict");
        dir.mkdirs();
        dictDir = dir.getPath();
        File english = new File(dir, "1.db3");
        if (!english.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(english, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS Word (word TEXT NOT NULL, ps TEXT, ps_kk TEXT, "
                    + "ex_cn TEXT, last_time INTEGER DEFAULT 0)");
            db.close();
        }
    }
}
