/*
 * Wraps one SQLite database file for a study app: it creates a fixed set of tables, migrates and
 * alters them, and runs insert, query, update and delete calls against the single table described
 * by the TableSchema given at construction. Each public method opens the database, builds its SQL
 * by joining table and column names into a string with `?` placeholders for values, runs it, and
 * closes the database before returning. Query results come back as a list of maps keyed by
 * schema.columns, filled by position from `SELECT *`. The column list must therefore follow the
 * table's real column order. The connection, the last SQL text, the result list and the `ok` flag
 * are fields shared by all methods, and each method overwrites them.
 */
package com.zalnera.waiyutu.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.zalnera.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库帮助类
 */

public class StudyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so every instance of this helper shares one handle; whichever method ran last owns
     * it, and closeDatabase() closes whatever it holds at that moment.
     */
    private static SQLiteDatabase database;
    /**
     * Holds the last statement built by any method. createTable() reruns this value when it is
     * given a name other than SentenceTmp.
     */
    private String sql = "";
    /**
     * Replaced with a fresh list by each query method and returned directly, so a caller's earlier
     * list is not cleared by a later query.
     */
    private List<Map<String,Object>> results;

    /**
     * Supplies the table name and the ordered column names used for inserts, updates, deletes and
     * row mapping; it is null when the four-argument constructor was used.
     */
    private TableSchema schema;
    /**
     * Reused as a flag. Query builders set it once a WHERE has been written, so the next condition
     * is joined with AND instead of a second WHERE. Update and delete methods store their result
     * in it.
     */
    private boolean ok = false;

    /**
     * The factory argument is ignored and null is passed on. No schema is stored, so only
     * schema-free methods such as createTables, mergeTable, addColumn, createTable and
     * tableContains work with this instance.
     */
    public StudyDatabaseHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
    }

    /**
     * Use this constructor for row-level work: every insert, query, update and delete reads
     * schema.tableName and schema.columns.
     */
    public StudyDatabaseHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version, TableSchema schema) {
        super(context, name, null, version);
        this.schema = schema;
    }

    /**
     * Left empty. Tables come from explicit calls to createTables() or createTable(), and because
     * of the IF NOT EXISTS clauses those calls can be repeated safely.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


    }

    /**
     * Does nothing when the version number rises; schema changes are made through addColumn() and
     * mergeTable() instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * 插入一条记录
     *
     * @param record //记录对象
     */
    public synchronized void insertRow(Map<String, Object> record) {
        //获取数据库对象
        database = getWritableDb();

        //创建插入对象
        ContentValues values = new ContentValues();
        //为插入对象赋值
        for (int i = 0; i < schema.columns.size(); i++) {
            // Copies only schema columns that the record has and for which AppUtils.isEqual(value,
            // null) is false, so a missing column takes its table DEFAULT.
            if (record.containsKey(schema.columns.get(i)) && !AppUtils.isEqual(record.get(schema.columns.get(i)), null)) {
                // Every value is stored through toString(). For example, Integer 3 is passed as
                // "3", and an INTEGER column's affinity turns it back into a number.
                values.put(schema.columns.get(i), record.get(schema.columns.get(i)).toString());
            }
        }
        // The row id returned by insert is not read, so a failed insert is not reported to the
        // caller.
        database.insert(schema.tableName, null, values);

        Log.e("add", "成功！");
        //关闭数据库
        closeDatabase();
    }

    /**
     * Copies the rows of the original table into the temporary table,
     * then replaces the original table with the temporary one
     */
    public void mergeTable(String origin, String tmp) {
        // Uses the shared handle inside one transaction, so the copy, drop and rename either all
        // take effect or none do.
        database = getWritableDatabase();
        try {
            // If anything below throws, setTransactionSuccessful is never reached and
            // endTransaction rolls back every step, leaving origin untouched.
            database.beginTransaction();
            // The columns of `select *` from origin are matched to this list by position, so
            // origin must have these thirteen columns in this order. REPLACE lets a row that
            // clashes with a unique key in tmp overwrite it.
            database.execSQL("replace into "+ tmp+" (sentence_id,lesson_id,lang,content,start,end,finished,upload,visible_words,one_words,error_indices,update_time,record_audio)" +
                    " select * from "+ origin);
            // Runs only after the copy, so the rows already exist in tmp before origin is removed.
            database.execSQL("drop table "+ origin);//删除原句子表
            // After the rename, tmp's definition takes the original name. This is how a table's
            // column set is changed, for example SentenceTmp becoming Sentence.
            database.execSQL("alter table "+ tmp+" rename to "+ origin);//把临时表改名为原句子表
            // 所有数据库操作完成后，设置事务成功:
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The failure is only printed and not rethrown, so callers cannot tell a rolled-back
            // merge from a successful one.
            e.printStackTrace();
        }finally {

            // 结束事务
            database.endTransaction();

            // Closing happens in finally, after endTransaction, so the handle is released on both
            // the success and the failure path.
            database.close();
        }
    }

    /**
     * ALter table column
     */
    public void addColumn(String table, String fieldname,String fieldtype, String extralinfo,String extralinfo1) {
        // No transaction is used here; a failing ALTER throws straight to the caller and skips the
        // close below.
        database = getWritableDatabase();

        // The parts are joined with single spaces. For example,
        // ("Lesson","rate","REAL","DEFAULT","0") gives "alter table Lesson add column rate REAL
        // DEFAULT 0", while empty extras only leave trailing spaces.
        sql = "alter table "+table +" add column "+fieldname+" "+fieldtype+" "+extralinfo+" "+extralinfo1;
        database.execSQL(sql);

        database.close();

    }

    /**
     * Creates all tables that do not exist yet
     */
    public synchronized void createTables() {
        //获取数据库对象
        database = getWritableDb();

        // Each CREATE uses IF NOT EXISTS, so calling this on every start leaves existing tables
        // and their data alone and adds only the missing ones.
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
                "                 nickname TEXT,\n" +
                "                 remark TEXT,\n" +
                "                 start_time INTEGER NOT NULL, \n" +
                "                 upload INTEGER DEFAULT 0,\n" +
                "                 last_play INTEGER DEFAULT 0,\n" +
                "                 total INTEGER DEFAULT 0,\n" +
                "                 vmode INTEGER DEFAULT 0,\n" +
                "                 paid INTEGER DEFAULT 0,\n" +
                "                 is_vip INTEGER DEFAULT 0,\n" +
                "                 editor INTEGER DEFAULT 0\n" +
                "                 )";

        // The statements run one by one without a transaction. If one fails, the tables before it
        // stay created and the handle is not closed.
        database.execSQL(sql);

        // Lesson mirrors Course: lesson_id is UNIQUE and NOT NULL TEXT columns have no default, so
        // inserts must supply audio, title, guide_audio and guide_text.
        sql = "CREATE TABLE IF NOT EXISTS Lesson \n" +
                "         (lesson_id INTEGER UNIQUE DEFAULT 0, \n" +
                "         course_id INTEGER DEFAULT 0, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         size INTEGER DEFAULT 0, \n" +
                "         duration TEXT DEFAULT 0,\n" +
                "         showtime INTEGER DEFAULT 0, \n" +
                "         audio TEXT NOT NULL,\n" +
                "         title TEXT NOT NULL,\n" +
                "         upload INTEGER DEFAULT 0, \n" +
                "         break_time INTEGER DEFAULT 0,\n" +
                "         cached INTEGER DEFAULT 0,\n" +
                "          need_backup INTEGER DEFAULT 0,\n" +
                "          locked INTEGER DEFAULT 0,\n" +
                "          synch_time INTEGER DEFAULT 0,\n" +
                "         rate REAL DEFAULT 0,\n" +
                "          guide_audio TEXT NOT NULL,\n" +
                "         guide_text TEXT NOT NULL\n" +
                "         )";

        // An insert that omits a NOT NULL column of Course or Lesson is rejected by SQLite.
        // insertRow does not report this, because it skips null values and ignores the insert
        // result.
        database.execSQL(sql);

        //Create Sentence table
        sql = "CREATE VIRTUAL TABLE IF NOT EXISTS Sentence USING fts4 \n" +
                "         (sentence_id INTEGER DEFAULT 0, \n" +
                "         lesson_id TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         content TEXT NOT NULL, \n" +
                "         trans_cn TEXT NOT NULL, \n" +
                "         start TEXT NOT NULL,\n" +
                "         end TEXT NOT NULL, \n" +
                "         finished INTEGER DEFAULT 0, \n" +
                "         upload INTEGER DEFAULT 1,\n" +
                "         visible_words TEXT,\n" +
                "         one_words TEXT,\n" +
                "         error_indices TEXT ,\n" +
                "         update_time INTEGER DEFAULT 0 ,\n" +
                "         record_audio INTEGER DEFAULT 0 \n" +
                "         )";
        // Sentence is an FTS4 virtual table so that queryMatch can run MATCH searches on it. FTS4
        // treats the declared types and constraints as part of the column name text, and ALTER
        // TABLE ADD COLUMN cannot be used on it; column changes go through SentenceTmp and
        // mergeTable().
        database.execSQL(sql);
        //Create Word table
        sql = "CREATE TABLE IF NOT EXISTS Word \n" +
                "         (text TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0, \n" +
                "         update_time INTEGER DEFAULT 0,\n" +
                "         type INTEGER DEFAULT 0 ,\n" +
                "         upload INTEGER DEFAULT 0 ,\n" +
                "         another TEXT \n" +
                "         )";
        // Word has no unique key, so inserting the same text twice stores two rows.
        database.execSQL(sql);

        //通知Table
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
        // Notification keeps nid and timeline as plain integers with no key, so duplicates are
        // possible here too.
        database.execSQL(sql);

        //备份表
        sql = "CREATE TABLE IF NOT EXISTS Backup \n" +
                "                   (sentence_id INTEGER UNIQUE DEFAULT 0,\n" +
                "                   lesson_id INTEGER DEFAULT 0, \n" +
                "                   backed INTEGER DEFAULT 0, \n" +
                "                   btime INTEGER DEFAULT 0 \n" +
                "                   )";
        // sentence_id is UNIQUE, so a second row for the same sentence is rejected instead of
        // added.
        database.execSQL(sql);

        //消息表
        sql = "CREATE TABLE IF NOT EXISTS Message\n" +
                "         (from_uid TEXT NOT NULL,\n" +
                "         to_uid TEXT NOT NULL ,\n" +
                "         thread TEXT ,\n" +
                "         body TEXT, \n" +
                "         media TEXT ,\n" +
                "         state INTEGER DEFAULT 0,\n" +
                "         viewed INTEGER DEFAULT 0,\n" +
                "         timeline REAL DEFAULT 0)";

        // Message stores timeline as REAL, which is why queryConversation reads that column with
        // getDouble for this table.
        database.execSQL(sql);

        //联系人表
        sql = "CREATE TABLE IF NOT EXISTS Contact\n" +
                "        (user_id TEXT UNIQUE NOT NULL,\n" +
                "         nickname TEXT ,\n" +
                "         avatar TEXT ,\n" +
                "         unread_count INTEGER DEFAULT 0 ,\n" +
                "         last_text TEXT ,\n" +
                "         last_time REAL DEFAULT 0)";

        // Contact stores last_time as REAL and user_id is UNIQUE. queryByFields reads last_time
        // with getDouble to keep its fractional value.
        database.execSQL(sql);

        // closeDatabase() is the matching close for the getWritableDb() call at the top.
        closeDatabase();

    }

    /**
     * Creates the SentenceTmp table; for any other name the last statement kept in sql is run again
     */
    public void createTable(String tableName) {
        // The statement run below is DDL even though the readable getter is used here.
        database = getReadableDatabase();

        // Only this name replaces sql. Any other name leaves sql as the last statement built by
        // any method on this instance, and that statement is run below.
        if ("SentenceTmp".equals(tableName)) {
            //Create Sentence table
            sql = "CREATE VIRTUAL TABLE IF NOT EXISTS SentenceTmp USING fts4 \n" +
                    "         (sentence_id INTEGER DEFAULT 0, \n" +
                    "         lesson_id TEXT NOT NULL, \n" +
                    "         lang INTEGER DEFAULT 0 , \n" +
                    "         content TEXT NOT NULL, \n" +
                    "         trans_cn TEXT NOT NULL, \n" +
                    "         start TEXT NOT NULL,\n" +
                    "         end TEXT NOT NULL, \n" +
                    "         finished INTEGER DEFAULT 0, \n" +
                    "         upload INTEGER DEFAULT 1,\n" +
                    "         visible_words TEXT,\n" +
                    "         one_words TEXT,\n" +
                    "         error_indices TEXT ,\n" +
                    "         update_time INTEGER DEFAULT 0 ,\n" +
                    "         record_audio INTEGER DEFAULT 0 \n" +
                    "         )";
        }

        // On a new instance sql starts as "", so an unknown name executes nothing.
        if (!AppUtils.isEmpty(sql)) {
            database.execSQL(sql);
        }
        database.close();
    }


    /**
     * * 相当于select  *   from table where  field1=  x  and  field2=   y ；返回List<Map>
     * field1/field2 可以是null
     * 请注意数据库本来字段
     */
    public List<Map<String, Object>> queryByFields(Map<String, Object> record, String field1, String field2) {
        // Reset first because the flag still holds whatever the previous call left there.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        // `SELECT *` returns columns in table order, and the loop below reads them by index k, so
        // schema.columns order must match the table's.
        sql = "SELECT * FROM " + schema.tableName;
        // With both field names empty, no WHERE is added and every row of the table is returned.
        if (!AppUtils.isEmpty(field1)) {
            sql = sql + " WHERE " + field1 + "=?";
            // String.valueOf turns a missing key into the text "null", which matches only rows
            // that literally hold "null".
            args.add(String.valueOf(record.get(field1)));
            ok = true;
        }

        if (!AppUtils.isEmpty(field2)) {
            if (ok) {
                // The AND branch is taken only when field1 already wrote a WHERE. For example,
                // field1="lesson_id" and field2="lang" give "WHERE lesson_id=? AND lang=?".
                sql = sql + " AND " + field2 + "=?";
            } else {
                sql = sql + " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(record.get(field2)));

            ok = true;
        }

        // Placeholders are bound in the order the args were added, which is the same order the
        // conditions were appended.
        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                //macro
                if (schema.tableName.equals("Contact") && schema.columns.get(k).equals("last_time")) {
                    // Contact.last_time is declared REAL, so it is read as a double and keeps its
                    // fraction. All other columns come back as strings, including numeric ones.
                    item.put(schema.columns.get(k), cursor.getDouble(k));
                } else {
                    item.put(schema.columns.get(k), cursor.getString(k));
                }
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * 相当于select  *   from table where  field1  like    x  and  field2=   y ；返回List<Map>
     * <p/>
     * orderfield不为空且descFlag为1时，是降序！支持分页
     */

    public List<Map<String, Object>> queryLikePage(Map<String, Object> record, String likeField,
                                                   String filterfield,
                                                   String orderfield, int descFlag, int limit, int startposition) {
        // Reset so that only conditions added in this call decide between WHERE and AND.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        // The equality filter is written first, so the LIKE condition that follows is the one
        // joined with AND.
        if (!AppUtils.isEmpty(filterfield)) {
            sql = sql + " WHERE " + filterfield + "=?";
            args.add(String.valueOf(record.get(filterfield)));
            ok = true;
        }

        if (!AppUtils.isEmpty( likeField)) {
            if (ok) {
                sql = sql + " AND " + likeField + " LIKE ?";
            } else {
                sql = sql + " WHERE " + likeField + " LIKE ?";
            }
            // Wraps the value in % on both sides to match it anywhere in the column. For example,
            // "cat" becomes "%cat%", and a missing key gives "%null%".
            args.add("%" + record.get(likeField) + "%");

            ok = true;
        }

        if (!AppUtils.isEmpty(orderfield)) {
            sql = sql + " ORDER BY " + orderfield;
            // Only a descFlag of exactly 1 gives descending order; any other value keeps SQLite's
            // ascending default.
            if (descFlag == 1) {
                sql = sql + " DESC";
            }
        }

        // A limit of 0 or less turns paging off and returns all matches. For example, limit 20
        // with startposition 40 returns rows 41 to 60 of the ordered result.
        if( limit > 0 ){//分页！
            sql = sql + " LIMIT " + limit + " OFFSET " + startposition ;
        }

        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                // Every column, numeric ones included, is returned as a string.
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * 相当于select  *   from table where  field1  match    x   or  ;返回List<Map>
     * and  field2=   y ；返回List<Map>
     * <p/>
     * query by column MATCH key_word1 OR key_word2
     */

    public List<Map<String, Object>> queryMatch(String column,
                                                String key_word1, String key_word2,
                                                String staticfield, String fieldvalue) {
        // Reset so the staticfield clause below knows whether a MATCH clause was written in this
        // call.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        // Without a column name the keywords are ignored and only the staticfield filter, if any,
        // applies.
        if (!AppUtils.isEmpty(column)) {
            if(!AppUtils.isEmpty(key_word1) && !AppUtils.isEmpty(key_word2)) {
                sql = sql + " WHERE  " + column + " MATCH ?";
                // With two keywords, each is wrapped in double quotes as an FTS phrase and the two
                // are joined with OR. For example, "hi" and "yo" become "\"hi\" OR \"yo\"", which
                // matches rows containing either phrase.
                args.add("\"" + key_word1 + "\" OR \"" + key_word2 + "\"");
                ok = true;
            }
            else if(!AppUtils.isEmpty(key_word1)) {
                sql = sql + " WHERE " + column + " MATCH ?";
                // A single keyword is passed unquoted, so FTS query syntax inside it, such as OR
                // or *, is applied as written.
                args.add(key_word1);
                ok = true;
            }
            else if(!AppUtils.isEmpty(key_word2)) {
                sql = sql + " WHERE " + column + " MATCH ?";
                args.add(key_word2);
                ok = true;
            }
        }

        if (!AppUtils.isEmpty(staticfield)) {
            if (ok) {
                sql = sql + " AND " + staticfield + "=?";
            } else {
                sql = sql + " WHERE " + staticfield + "=?";
            }
            // A null fieldvalue is bound as the text "null".
            args.add(String.valueOf(fieldvalue));
            ok = true;
        }

        // MATCH is valid only on full-text tables, so the schema here must name an FTS table such
        // as Sentence.
        cursor = database.rawQuery(sql, args.toArray(new String[0]));

        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }

        cursor.close();
        //close database
        database.close();
        return results;
    }


    /**
     * 相当于select  *   from table where  field1=  x  and  field2=   y   order by orderfield desc,最后一个
     * <p/>
     * field1/field2/orderfield 可以是null
     * 请注意数据库本来字段
     */
    public List<Map<String, Object>> queryLatest(Map<String, Object> record, String field1, String field2, String orderfield) {
        // Reset so the two filters below join with AND correctly.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        if (!AppUtils.isEmpty(field1)) {
            sql = sql + " WHERE " + field1 + "=?";
            args.add(String.valueOf(record.get(field1)));
            ok = true;
        }

        if (!AppUtils.isEmpty(field2)) {
            if (ok) {
                sql = sql + " AND " + field2 + "=?";
            } else {
                sql = sql + " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(record.get(field2)));

            ok = true;
        }

        if (!AppUtils.isEmpty(orderfield)) {
            // Sorting descending and keeping one row returns the row with the largest orderfield
            // value. Without orderfield there is no LIMIT and every matching row is returned.
            sql = sql + " ORDER BY " + orderfield + " DESC LIMIT 1 ";
        }

        // The result is still a list; with orderfield set it holds at most one map, and it is
        // empty when nothing matches.
        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * userid-a和 /userid-b 对话；orderfieldType（如 ASC/DESC）和 limitsql 追加在 ORDER BY 之后
     * <p/>
     * 请注意数据库本来字段
     */
    public synchronized List<Map<String, Object>> queryConversation(Map<String, Object> record,
                                                                    String field_lowid, String field_largeid, String orderfield, String orderfieldType, String limitsql) {
        // Reset before the WHERE is built.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        // The clause is written only when both field names are given; otherwise the whole table is
        // read.
        if (!AppUtils.isEmpty(field_lowid) && !AppUtils.isEmpty(field_largeid)) {
            sql = sql + " WHERE (" + field_lowid + "=?" + " AND "
                    + field_largeid + "=?" + ")"
                    + " OR ("
                    + field_lowid + "=?" + " AND "
                    + field_largeid + "=?" + ")";
            // The args are bound in the order low, large, large, low. For example, a record with
            // from_uid="u1" and to_uid="u2" matches rows where (u1 to u2) or (u2 to u1), so both
            // directions of the conversation are returned.
            args.add(String.valueOf(record.get(field_lowid)));
            args.add(String.valueOf(record.get(field_largeid)));
            args.add(String.valueOf(record.get(field_largeid)));
            args.add(String.valueOf(record.get(field_lowid)));
            ok = true;
        }

        if (!AppUtils.isEmpty(orderfield)) {
            sql = sql + " ORDER BY " + orderfield;
            // orderfieldType and limitsql are appended as raw text and only when orderfield is
            // set. For example, "timeline", "DESC", "LIMIT 20" give "ORDER BY timeline DESC LIMIT
            // 20".
            if (!AppUtils.isEmpty(orderfieldType)) {
                sql = sql + " " + orderfieldType;
            }
            if (!AppUtils.isEmpty(limitsql)) {
                sql = sql + " " + limitsql;
            }
            ok = true;
        }

        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                //macro
                if (schema.tableName.equals("Message") && schema.columns.get(k).equals("timeline")) {
                    // Message.timeline is REAL, so it is read as a double; every other column
                    // comes back as a string.
                    item.put(schema.columns.get(k), cursor.getDouble(k));
                } else {
                    item.put(schema.columns.get(k), cursor.getString(k));
                }
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /***
     * 相当于select  *   from table where  field1=  x [and field2 = x ]  order by  orderfield    desc;
     * 排序后的查询 可以是null
     */

    public synchronized List<Map<String, Object>> queryOrdered(Map<String, Object> record,
                                                               String field1, String field2, String orderfield, int descendFlag) {
        // Reset because the AND/WHERE choice below depends on this call only.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        if (!AppUtils.isEmpty( field1)) {
            sql = sql + " WHERE " + field1 + "=?";
            // A missing key binds the text "null", as in the other query builders.
            args.add(String.valueOf(record.get(field1)));
            ok = true;
        }

        if (!AppUtils.isEmpty(field2)) {
            if (ok) {
                sql = sql + " AND " + field2 + "=?";
            } else {
                sql = sql + " WHERE " + field2 + "=?";
            }
            args.add(String.valueOf(record.get(field2)));

            ok = true;
        }

        if (!AppUtils.isEmpty( orderfield)) {
            sql = sql + " ORDER BY " + orderfield;
            // Only the value 1 selects descending order; 0 or anything else sorts ascending.
            if (descendFlag == 1) {
                sql = sql + " DESC";
            }
        }

        // With no fields and no orderfield this returns the whole table in SQLite's natural order.
        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }

        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * field2 is a raw condition appended right after field1, e.g. "&gt;5"
     */
    public List<Map<String, Object>> queryGreaterThan(Map<String, Object> record, String field1, String field2) {
        // Reset, though nothing in this method reads the flag afterwards.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;

        if (!AppUtils.isEmpty(field1)) {
            // field2 is joined directly to field1 without a placeholder. For example,
            // "update_time" and ">5" give "WHERE update_time>5". The record argument is not used.
            sql = sql + " WHERE " + field1 + field2;
            ok = true;
        }
        // Logs the full statement, including the condition text built just above.
        Log.d("qdb","SearchDataThan: "+sql);
        // Null selection args are passed because the condition carries its values inline.
        cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * * 相当于select  *   from table where  field1=  x  othersql；返回List<Map>
     * field1 可以是null，othersql 原样追加
     */
    public List<Map<String, Object>> queryQuoted(Map<String, Object> record, String field1, String othersql) {
        // Reset at the start, as in the other query methods.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();
        Cursor cursor;
        results = new ArrayList<>();
        List<String> args = new ArrayList<>();

        sql = "SELECT * FROM " + schema.tableName;
        if (!AppUtils.isEmpty(field1)) {
            // othersql follows "= ?" with no space added, so it must start with a space, e.g. "
            // ORDER BY lang". When field1 is empty, othersql is dropped as well.
            sql = sql + " WHERE " + field1 + "= ?" + othersql;
            args.add(String.valueOf(record.get(field1)));
            ok = true;
        }

        // Only field1's value is bound, so othersql must not contain its own placeholders.
        cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<>();
            for (int k = 0; k < schema.columns.size(); k++) {
                item.put(schema.columns.get(k), cursor.getString(k));
            }
            results.add(item);
        }
        cursor.close();
        //close database
        database.close();
        return results;
    }

    /**
     * update rows matching the two field values in either order
     */
    public synchronized boolean updateRowPair(Map<String, Object> one,
                                              String field1, String field2, String field1value, String field2value) {

        //获取数据库对象
        database = getWritableDb();
        //创建插入对象
        ContentValues values = new ContentValues();
        //为插入对象赋值
        for (int i = 0; i < schema.columns.size(); i++) {
            // Only columns present and non-null in the map go into SET. Passing an empty map gives
            // an empty ContentValues, and Android's update rejects that with an exception.
            if (one.containsKey(schema.columns.get(i)) && !AppUtils.isEqual(one.get(schema.columns.get(i)),null)) {
                values.put(schema.columns.get(i), one.get(schema.columns.get(i)).toString());
            }
        }

        //定义修改条件
        if (!AppUtils.isEmpty(field1) && !AppUtils.isEmpty(field2)) {
            // Matches the pair in either order, with args bound as (v1, v2, v2, v1). For example,
            // field1value="a" and field2value="b" update rows holding (a, b) or (b, a).
            if (database.update(schema.tableName, values, "(" + field1 + "=? and " + field2 + "=? ) or ("
                            + field1 + "=? and " + field2 + "=?)",
                    new String[]{field1value, field2value, field2value, field1value}) == 1) {
                // Success here means exactly one row changed. Two matching rows are both updated,
                // yet false is returned.
                ok = true;
            } else {
                ok = false;
            }
        } else {
            // Without both field names the empty where clause updates every row in the table, and
            // success means at least one row changed.
            if (database.update(schema.tableName, values, "", null) > 0) {
                ok = true;
            } else {
                ok = false;
            }
        }

        //////////log
        Log.e("table==>", schema.tableName);
        // Logs the SET values after the update, whether or not it succeeded.
        Log.e("values==>", values + "");
        //////////log
        //关闭数据库
        closeDatabase();
        // The result is read from the shared field, so it reflects this call only because the
        // field was just assigned.
        return ok;
    }

    /**
     * update
     * <p/>
     *
     */
    public synchronized boolean updateRow(Map<String, Object> one, String field1) {

        //获取数据库对象
        database = getWritableDb();
        //创建插入对象
        ContentValues values = new ContentValues();
        //为插入对象赋值
        for (int i = 0; i < schema.columns.size(); i++) {
            // Builds SET from the map's schema columns. The key column field1 is included when
            // present, so it is written back with its own value.
            if (one.containsKey(schema.columns.get(i)) && !AppUtils.isEqual(one.get(schema.columns.get(i)), null)) {
                values.put(schema.columns.get(i), one.get(schema.columns.get(i)).toString());
            }
        }

        //定义修改条件
        if (!AppUtils.isEmpty(field1)) {
            // The key value is taken from the same map. If field1 is absent, toString() throws a
            // NullPointerException before any update runs.
            if (database.update(schema.tableName, values, field1 + "=?",
                    new String[]{one.get(field1).toString()}) > 0) {
                // Unlike updateRowPair, any number of changed rows counts as success here.
                ok = true;
            } else {
                ok = false;
            }
        } else {
            // An empty field1 updates every row in the table.
            if (database.update(schema.tableName, values, "", null) > 0) {
                ok = true;
            } else {
                ok = false;
            }
        }

        //////////log
        Log.e("table==>", schema.tableName);
        Log.e("values==>", values + "");
        // The key is logged only when one was used, which avoids calling toString on a missing
        // value.
        if (!AppUtils.isEmpty(field1)) {
            Log.e("field==>", field1);
            Log.e("field1==>", one.get(field1).toString());
        }
        //////////log
        //关闭数据库
        closeDatabase();

        return ok;
    }

    /**
     * delete by 1
     */
    public boolean deleteRow(Map<String, Object> record, String field1) {

        // Reset so an exception before the assignment below cannot leave a true value from an
        // earlier call.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();

        // Success means exactly one row was deleted. When several rows match, all of them are
        // removed but false is returned. A missing key throws before the delete runs.
        if (database.delete(schema.tableName, field1 + "=?", new String[]{record.get(field1).toString()}) == 1) {
            ok = true;
        } else {
            // Zero deleted rows also lands here and returns false.
            ok = false;
        }
        //close the database!
        database.close();
        return ok;
    }

    /**
     * delete by two
     */
    public boolean deleteRelatedRows(Map<String, Object> record, String field1, String field2) {

        // Reset before the delete runs.
        ok = false;
        //获取数据库对象
        database = getWritableDatabase();

        // For field1=from_uid and field2=to_uid this becomes "(from_uid=? and to_uid=? ) or
        // (from_uid=? and to_uid=?)", covering both directions of a pair.
        String whereClause = "(" + field1 + "=? and " + field2 + "=?" + " ) or (" + field1 + "=? and " + field2 + "=?)";
        // Args are bound as (v1, v2, v2, v1) to match the clause. As with deleteRow, only exactly
        // one deleted row counts as success.
        if (database.delete(schema.tableName, whereClause,
                new String[]{record.get(field1).toString(), record.get(field2).toString(),
                        record.get(field2).toString(), record.get(field1).toString()}) == 1) {
            ok = true;
        } else {
            ok = false;
        }
        //close the database!
        database.close();
        return ok;
    }


    /**
     * Opens a writable database; callers close it again with closeDatabase()
     */
    protected synchronized SQLiteDatabase getWritableDb() {

        // Synchronized on the helper, so it cannot overlap with closeDatabase() or the other
        // synchronized methods. The unsynchronized query methods call getWritableDatabase()
        // directly instead.
        return getWritableDatabase();
    }

    /**
     * close the database
     */
    protected synchronized void closeDatabase() {
        // Closes the static handle, which is whatever connection the last opener assigned, not
        // necessarily the one this caller opened.
        database.close();
    }


    /**
     * Checks whether the CREATE statement of the table contains the given text
     */
    public boolean tableContains(String table, String fieldcontains){

        //获取Writable数据库实例
        database = getWritableDatabase();

        // Reads the stored CREATE statement of the named table from sqlite_master; the table name
        // is quoted into the string rather than bound.
        String createTableSql = "select sql from sqlite_master"+ " where type = 'table'"+
                " and name = '"+table+"'";

        String detailsql = null;
        // For a table that does not exist the cursor is empty, detailsql stays null and the method
        // returns false.
        Cursor cursor = database.rawQuery( createTableSql, null );
        if( cursor != null ){
            try{
                if( cursor.moveToFirst() ){
                    // Reads the column by looking up its index, so the position of sql in the
                    // result does not matter.
                    detailsql = cursor.getString( cursor.getColumnIndex( "sql" ) );
                }
            }finally{
                // Closed in finally so the cursor is released even if reading the row throws.
                cursor.close();
            }
        }

        // Closed before the text check because only the copied string is needed from here on.
        database.close();

        // A plain substring test on the whole CREATE text. For example, tableContains("Sentence",
        // "record_audio") is true once that column appears in the stored definition.
        if( detailsql != null && detailsql.contains( fieldcontains ) ) {
            return true;
        }
        return false;

    }

}
