package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.model.User;

import common.AppConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes rows of the user's database as maps of column to value. Each row read carries
 * its "rowid" too. Keys that are not columns of the table are left out of what is written. The
 * play-list tables are created when the database is opened.
 */
public class SqliteTableOperator extends SQLiteOpenHelper {

    public enum TableName {
        PLAY_LOG
    }

    /** The table of the operator made for one table; null for one that names the table per call. */
    private final String table;

    public SqliteTableOperator(Context context, String dbName) {
        this(context, dbName, null);
    }

    public SqliteTableOperator(Context context, String dbName, String table) {
        super(context, dbName, null, 1);
        this.table = table;
    }

    /** An operator for one table of the current user's database. */
    public static SqliteTableOperator create(TableName name) {
        return new SqliteTableOperator(WytApplication.appContext, User.getCurrentUser().getDbName(),
                AppConstants.playLogTable());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AppConstants.playAlbumTable() + " (pid TEXT DEFAULT '0',"
                + " name TEXT, sort INTEGER DEFAULT 0, cover TEXT, cover_thumb TEXT, update_time INTEGER DEFAULT 0,"
                + " create_time INTEGER DEFAULT 0, valid INTEGER DEFAULT 1, total INTEGER DEFAULT 0,"
                + " state INTEGER DEFAULT 0, vmode INTEGER DEFAULT 0, nobackup_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AppConstants.playAudioTable() + " (aid TEXT DEFAULT '0',"
                + " pid TEXT DEFAULT '0', parent_rowid TEXT DEFAULT '0', sort INTEGER DEFAULT 0, filename TEXT,"
                + " size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, speed INTEGER DEFAULT 0,"
                + " state INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0,"
                + " pause_at INTEGER DEFAULT 0, pause_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AppConstants.playLogTable() + " (obj_id TEXT, obj_type TEXT,"
                + " obj_name TEXT, obj_time TEXT, state TEXT DEFAULT '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ContentValues values(SQLiteDatabase db, Map<String, Object> map, String table, String except) {
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) columns.add(c.getString(1));
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (columns.contains(e.getKey()) && !e.getKey().equals(except)) {
                values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        return values;
    }

    public long insert(Map<String, Object> map, String table) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(table, null, values(db, map, table, null));
    }

    public long insert(Map<String, Object> map) {
        return insert(map, table);
    }

    /** Rows whose key1 and key2 (each may be null) equal the map's values, then suffix (ORDER BY, LIMIT). */
    public ArrayList<Map<String, Object>> query(Map<String, Object> map, String table, String key1, String key2, String suffix) {
        StringBuilder sql = new StringBuilder("SELECT rowid, * FROM " + table);
        List<String> args = new ArrayList<>();
        for (String key : new String[]{key1, key2}) {
            if (StringUtils.isEmpty(key)) continue;
            sql.append(args.isEmpty() ? " WHERE " : " AND ").append(key).append("=?");
            args.add(String.valueOf(map.get(key)));
        }
        if (suffix != null) sql.append(' ').append(suffix);
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                Map<String, Object> row = new java.util.HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    public ArrayList<Map<String, Object>> query(String key1, String key2, Map<String, Object> map) {
        return query(map, table, key1, key2, null);
    }

    /** Sets the map's other columns on the rows whose key equals the map's value for it. */
    public int update(Map<String, Object> map, String table, String key) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = values(db, map, table, key);
        if (values.size() == 0) return 0;
        return db.update(table, values, key + "=?", new String[]{String.valueOf(map.get(key))});
    }

    public int update(String key, Map<String, Object> map) {
        return update(map, table, key);
    }

    /** Updates the row with the map's key, or inserts the map when there is none. */
    public void save(Map<String, Object> map, String table, String key) {
        if (update(map, table, key) == 0) insert(map, table);
    }

    public int delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args);
    }

    /** Sets one column and update_time on the rows that match where. */
    public int updateColumn(String table, String column, Object value, String where, long updateTime) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        values.put("update_time", updateTime);
        return getWritableDatabase().update(table, values, where, null);
    }

    public boolean exists(String table, String where, String[] args) {
        try (Cursor c = getReadableDatabase().query(table, new String[]{"rowid"}, where, args, null, null, null)) {
            return c.getCount() > 0;
        }
    }

    /** Removes every row of this operator's table. */
    public void clear() {
        getWritableDatabase().delete(table, null, null);
    }
}
