/*
 * Wraps one SQLite database behind map-based insert, update, delete and query helpers, plus
 * CreateTable, which defines the Course, Lesson, Sentence, Word, Notification and Backup tables.
 * Each data method works on the single table named in the DatafieldBean and uses its listfield as
 * the column list. When writing, only map keys that appear in listfield with non-null values
 * become columns; when reading, each row becomes a map from listfield names to column text. Every
 * public method opens the database with getWritableDatabase and closes it before returning.
 * Because onCreate is empty, the tables come from CreateTable rather than from the helper opening
 * a new file.
 */
package com.zalnera.waiyutu.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.zalnera.Dlog;

import com.zalnera.waiyutu.model.SqlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteManager extends SQLiteOpenHelper {

    /**
     * Scratch state shared by the methods: calls reset or overwrite flag and sql and build a new
     * searchData list, so values left by an earlier call mean nothing.
     */
    private List<Map<String, Object>> searchData;
    private String sql = "";
    private boolean flag = false;
    /**
     * Supplies the table name and ordered column list for every data method; only the
     * five-argument constructor sets it, so with the four-argument constructor it stays null and
     * only CreateTable among the public methods avoids reading it.
     */
    private DatafieldBean datafield;
    /**
     * Holds the connection opened by the most recent call; each method reassigns it and closes it
     * before returning.
     */
    private SQLiteDatabase db;
    private SqlData mSqlData;
    private Context context;

    public SQLiteManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SQLiteManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatafieldBean datafieldBean) {
        super(context, name, factory, version);
        this.context = context;
        this.datafield = datafieldBean;
    }

    /**
     * Drops the configured table; IF EXISTS means a table that is already gone raises no error.
     */
    public void DeleteTable() {
        db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + datafield.table);
        db.close();
    }

    //判断字段名是否已经存在
    private static boolean checkColumnExists(SQLiteDatabase db, String tableName, String fieldName) {
        boolean result = false;
        Cursor cursor = null;

        try {
            // The test is a substring match on the stored CREATE statement in sqlite_master, so a
            // table named tableName counts as having the column when fieldName appears anywhere in
            // its SQL, even inside a longer column name.
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + fieldName + "%"});

            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }

        } catch (Exception e) {
            // A query error is printed and the method returns false, the same as when no row
            // matched.
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds all six tables with IF NOT EXISTS, so running it again keeps existing tables and
     * their rows but also adds no new columns to a table that already exists; it does not read
     * datafield.
     */
    public void CreateTable() {
        db = getWritableDatabase();
        /*课程表*/
        sql = "CREATE TABLE IF NOT EXISTS Course\n" +
                "                 (course_id INTEGER UNIQUE DEFAULT 0,\n" +
                "                 category_id INTEGER DEFAULT 0,\n" +
                "                 sort INTEGER DEFAULT 0,\n" +
                "                 lang INTEGER DEFAULT 0,\n" +
                "                 level INTEGER DEFAULT 0,\n" +
                "                 name TEXT NOT NULL,\n" +
                "                 name_alias TEXT NOT NULL,\n" +
                "                 cover TEXT NOT NULL ,\n" +
                "                 cname TEXT NOT NULL,\n" +
                "                 nickname TEXT,\n" +//课程显示名称
                "                 remark TEXT,\n" +//课程备注
                "                 start_time INTEGER NOT NULL, \n" +
                "                 upload INTEGER DEFAULT 0,\n" +//是否需要回写数据
                "                 last_play INTEGER DEFAULT 0,\n" +//最后播放的句子的开始时间
                "                 total INTEGER DEFAULT 0,\n" +//课程总句子数
                "                 vmode INTEGER DEFAULT 0,\n" +//是否为静默播放模式 1-是 其他-否
                "                 paid INTEGER DEFAULT 0\n" +//是否需要支付
                "                 )";
        db.execSQL(sql);
        /*课时表*/
        sql = "CREATE TABLE IF NOT EXISTS Lesson \n" +
                "         (lesson_id INTEGER UNIQUE DEFAULT 0, \n" +
                "         course_id INTEGER DEFAULT 0, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         size INTEGER DEFAULT 0, \n" +
                "         duration TEXT DEFAULT 0,\n" +
                "         showtime INTEGER DEFAULT 0, \n" +
                "         audio TEXT NOT NULL,\n" +
                "         title TEXT NOT NULL,\n" +
                "         upload INTEGER DEFAULT 0, \n" +//该课时是否需要回传数据到服务器
                "         break_time INTEGER DEFAULT 0,\n" +//上次暂停时所在句子的开始时间点
                "         cached INTEGER DEFAULT 0,\n" +//该课时资源是否已经缓存至本地, 1-yes
                "          need_backup INTEGER DEFAULT 0,\n" +//是否需要备份句子数据
                "          locked INTEGER DEFAULT 0,\n" +
                "          synch_time INTEGER DEFAULT 0,rate REAL DEFAULT 0\n" +//同步音频播放进度的时间
                "          )";
        db.execSQL(sql);

        //句子表使用sqlite的fts4全文检索
        sql = "CREATE VIRTUAL TABLE IF NOT EXISTS Sentence USING fts4 \n" +
                "         (sentence_id INTEGER DEFAULT 0, \n" +
                "         lesson_id TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         content TEXT NOT NULL, \n" +
                "         start TEXT NOT NULL,\n" +
                "         end TEXT NOT NULL, \n" +
                "         finished INTEGER DEFAULT 0, \n" +//是否被播放过
                "         upload INTEGER DEFAULT 1,\n" +
                "         visible_words TEXT,\n" +//被设置为可见的单词列表
                "         one_words TEXT,\n" +//单击选中的单词列表
                "         error_indices TEXT ,\n" +
                "         update_time INTEGER DEFAULT 0 ,\n" +
                "         record_audio INTEGER DEFAULT 0 \n" +
                "         )";
        // Sentence is an FTS4 virtual table, which is what lets SearchDataMatch filter it with
        // MATCH.
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS Word \n" +
                "         (text TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0, \n" +
                "         update_time INTEGER DEFAULT 0,\n" +
                "         type INTEGER DEFAULT 0 ,\n" +
                "         upload INTEGER DEFAULT 0 ,\n" +
                "         another TEXT \n" +
                "         )";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS Notification \n" +
                "                  (nid INTEGER  DEFAULT 0, \n" +
                "                  content TEXT, \n" +
                "                  obj_id INTEGER DEFAULT 0, \n" +
                "                  obj_type INTEGER DEFAULT 0, \n" +
                "                  obj_title TEXT, \n" +
                "                  obj_desc TEXT , \n" +
                "                  isread INTEGER DEFAULT 0, \n" +
                "                  timeline INTEGER DEFAULT 0 \n" +
                "                  )";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS Backup \n" +
                "                   (sentence_id INTEGER UNIQUE DEFAULT 0,\n" +
                "                   lesson_id INTEGER DEFAULT 0, \n" +
                "                   backed INTEGER DEFAULT 0, \n" +
                "                   btime INTEGER DEFAULT 0 \n" +
                "                   )";
        db.execSQL(sql);
        db.close();
    }

    /*插入对象*/
    public void ADD(Map<String, Object> map) {
        // Copies the map into ContentValues as strings, filtered by listfield, and inserts one row
        // into datafield.table; keys outside listfield are dropped and null values are left out,
        // so those columns take their DEFAULT.
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for (int i = 0; i < datafield.listfield.size(); i++) {
            if (map.containsKey(datafield.listfield.get(i)) && !ObjectUtils.isEquals(map.get(datafield.listfield.get(i)), null))
                values.put(datafield.listfield.get(i), (map.get(datafield.listfield.get(i))).toString());
        }

        db.insert(datafield.table, null, values);
        Log.e("add", "成功！");
        db.close();
    }

    /*更新数据表格*/
    public boolean UPDATE(Map<String, Object> map, String field1) {
        // Writes the filtered map values over the rows where field1 equals map.get(field1) and
        // returns true when at least one row changed; if field1 is in listfield the key column is
        // rewritten with its own value.
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (int i = 0; i < datafield.listfield.size(); i++) {
            if (map.containsKey(datafield.listfield.get(i)) && !ObjectUtils.isEquals(map.get(datafield.listfield.get(i)), null))
                values.put(datafield.listfield.get(i), map.get(datafield.listfield.get(i)).toString());
        }
        if (!StringUtils.isEmpty(field1)) {
            // map must hold a non-null value for field1 or toString throws NullPointerException.
            // Example: field1 "lesson_id" with map {lesson_id=12, cached=1} sets lesson_id and
            // cached WHERE lesson_id=? bound to "12".
            flag = db.update(datafield.table, values, field1 + "=?", new String[]{map.get(field1).toString()}) > 0;
        } else {
            // With an empty field1 there is no WHERE clause, so every row in the table receives
            // the values.
            flag = db.update(datafield.table, values, "", null) > 0;
        }
        Log.e("table==>", datafield.table);
        Log.e("values==>", String.valueOf(values));
        if (!StringUtils.isEmpty(field1)) {
            Log.e("field==>", field1);
            Log.e("field1==>", map.get(field1).toString());
        }

        db.close();
        return flag;

    }

    /*根据map中的值作where条件语句进行搜素*/
    public List<Map<String, Object>> SearchData(Map<String, Object> map, String field1, String field2) {
        // Returns the rows matching up to two equality filters read from map; an empty field name
        // skips its filter, and with both empty the whole table is returned. flag records whether
        // WHERE has been written so that the second filter is joined with AND. Example: field1
        // "course_id" and field2 "lang" with map {course_id=5, lang=2} give SELECT * FROM Course
        // WHERE course_id=? AND lang=? bound to "5" and "2".
        flag = false;
        db = this.getWritableDatabase();
        searchData = new ArrayList<>();
        sql = "SELECT * FROM " + datafield.table;
        List<String> args = new ArrayList<>();
        if (!StringUtils.isEmpty(field1)) {
            sql += " WHERE " + field1 + "=?";
            // String.valueOf turns a missing or null map value into the text "null", which is then
            // compared as a literal.
            args.add(String.valueOf(map.get(field1)));
            flag = true;
        }
        if (!StringUtils.isEmpty(field2)) {
            if (flag) {
                sql += " AND " + field2 + "=?";
            } else {
                sql += " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(map.get(field2)));
            flag = true;
        }
        Dlog.d("zhy", "SearchData: " + sql);
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        Map<String, Object> items;
        while (c.moveToNext()) {
            items = new HashMap<>();
            for (int i = 0; i < datafield.listfield.size(); i++) {
                // Columns are read by position, so listfield must name the table's columns in
                // their declared order: column i of SELECT * is stored, always as a string, under
                // listfield entry i.
                items.put(datafield.listfield.get(i), c.getString(i));
            }
            searchData.add(items);
        }
        c.close();
        db.close();
        return searchData;
    }

    /*根据map中的值作where条件语句进行搜素*/
    public List<Map<String, Object>> SearchWordData(Map<String, Object> map, String field, String sql1) {
        // Like SearchData with a single filter, except that sql1 is appended as raw SQL straight
        // after the placeholder; for example, " ORDER BY update_time DESC" yields WHERE text=?
        // ORDER BY update_time DESC. When field is empty, sql1 is ignored and the whole table is
        // returned.
        flag = false;
        db = this.getWritableDatabase();
        searchData = new ArrayList<>();
        sql = "SELECT * FROM " + datafield.table;
        List<String> args = new ArrayList<>();
        if (!StringUtils.isEmpty(field)) {
            sql += " WHERE " + field + "=?" + sql1;
            args.add(String.valueOf(map.get(field)));
            flag = true;
        }
        Dlog.d("zhy", "SearchData: " + sql);
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        Map<String, Object> items;
        while (c.moveToNext()) {
            items = new HashMap<>();
            for (int i = 0; i < datafield.listfield.size(); i++) {
                items.put(datafield.listfield.get(i), c.getString(i));
            }
            searchData.add(items);
        }
        c.close();
        db.close();
        return searchData;
    }

    /*根据map中的值作where条件语句进行搜素*/
    public List<Map<String, Object>> SearchDataOrderBy(Map<String, Object> map, String field1, String field2, String OrderField, int sort) {
        // Filters the same way as SearchData, then sorts by OrderField when it is given; sort 1
        // appends DESC and any other value keeps SQLite's ascending default.
        flag = false;
        db = this.getWritableDatabase();
        searchData = new ArrayList<>();
        sql = "SELECT * FROM " + datafield.table;
        List<String> args = new ArrayList<>();
        if (!StringUtils.isEmpty(field1)) {
            sql += " WHERE " + field1 + "=?";
            args.add(String.valueOf(map.get(field1)));
            flag = true;
        }
        if (!StringUtils.isEmpty(field2)) {
            if (flag) {
                sql += " AND " + field2 + "=?";
            } else {
                sql += " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(map.get(field2)));
            flag = true;
        }
        if (!StringUtils.isEmpty(OrderField)) {
            sql += " ORDER BY " + OrderField;
            if (sort == 1) {//降序
                sql += " DESC";
            }


        }
        Dlog.d("zhy", "SearchData: " + sql);
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        Map<String, Object> items;
        while (c.moveToNext()) {
            items = new HashMap<>();
            for (int i = 0; i < datafield.listfield.size(); i++) {
                items.put(datafield.listfield.get(i), c.getString(i));
            }
            searchData.add(items);
        }
        c.close();
        db.close();
        return searchData;
    }

    /*按指定字段降序取第一条记录*/
    public List<Map<String, Object>> SearchDataMax(Map<String, Object> map, String field1, String field2, String OrderField) {
        // Filters the same way, then keeps only the row with the largest OrderField value through
        // DESC LIMIT 1, so the list holds at most one map; without OrderField, no limit is added
        // and every matching row comes back.
        flag = false;
        db = this.getWritableDatabase();
        searchData = new ArrayList<>();
        sql = "SELECT * FROM " + datafield.table;
        List<String> args = new ArrayList<>();
        if (!StringUtils.isEmpty(field1)) {
            sql += " WHERE " + field1 + "=?";
            args.add(String.valueOf(map.get(field1)));
            flag = true;
        }
        if (!StringUtils.isEmpty(field2)) {
            if (flag) {
                sql += " AND " + field2 + "=?";
            } else {
                sql += " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(map.get(field2)));
            flag = true;
        }
        if (!StringUtils.isEmpty(OrderField)) {
            sql += " ORDER BY " + OrderField + " DESC LIMIT 1 ";
        }
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        Map<String, Object> items;
        while (c.moveToNext()) {
            items = new HashMap<>();
            for (int i = 0; i < datafield.listfield.size(); i++) {
                items.put(datafield.listfield.get(i), c.getString(i));
            }
            searchData.add(items);
        }
        c.close();
        db.close();
        return searchData;
    }


    /*按全文检索条件和字段值进行搜素*/
    public List<Map<String, Object>> SearchDataMatch(String MatchField, String MatchValue, String field1, String field2) {
        // Full-text search of MatchField MATCH MatchValue, optionally narrowed by field1 equal to
        // field2. No map is used here, and field2 is the value bound for field1, not a column
        // name. Example: ("content", "hello", "lesson_id", "7") gives WHERE content MATCH ? AND
        // lesson_id=? with args "hello" and "7".
        flag = false;
        db = this.getWritableDatabase();
        searchData = new ArrayList<>();
        sql = "SELECT * FROM " + datafield.table;
        List<String> args = new ArrayList<>();
        if (!StringUtils.isEmpty(MatchField)) {
            sql += " WHERE  " + MatchField + " MATCH ?";
            args.add(String.valueOf(MatchValue));
            flag = true;
        }
        if (!StringUtils.isEmpty(field1)) {
            if (flag) {
                sql += " AND " + field1 + "=?";
            } else {
                sql += " WHERE " + field1 + "=?";
            }
            args.add(String.valueOf(field2));
            flag = true;
        }

        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        Map<String, Object> items;
        while (c.moveToNext()) {
            items = new HashMap<>();
            for (int i = 0; i < datafield.listfield.size(); i++) {
                items.put(datafield.listfield.get(i), c.getString(i));
            }
            searchData.add(items);
        }
        c.close();
        db.close();
        return searchData;
    }

    /*删除对象*/

    public boolean Delete(Map<String, Object> map, String field1) {
        flag = false;
        db = this.getWritableDatabase();
        // Deletes the rows where field1 equals map.get(field1) and returns true when at least one
        // row was removed; that value must be non-null or toString throws NullPointerException.
        flag = db.delete(datafield.table, field1 + "=?", new String[]{map.get(field1).toString()}) > 0;
        db.close();
        return flag;
    }

    /**
     * Left empty, so the helper creates no tables itself when the database file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Left empty, so changing the version passed to the constructor runs no migration and existing
     * tables keep their columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
