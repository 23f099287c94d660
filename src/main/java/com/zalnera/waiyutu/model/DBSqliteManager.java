/*
 * Holds one shared SqliteTableOperator for the current user's database and creates it on first
 * request. updateCurrentSqlite closes and drops it, so the next request opens the database named
 * by whichever user is then current.
 */
package com.zalnera.waiyutu.model;

import android.content.Context;

import util.SqliteTableOperator;

public class DBSqliteManager {

    private static SqliteTableOperator sqliteManager;

    public static SqliteTableOperator getCurrentSqlite(Context context)
    {
        if(sqliteManager == null) {
            sqliteManager = new SqliteTableOperator(context, com.zalnera.waiyutu.model.User.getCurrentUser().getDbName());
        }
        return sqliteManager;
    }

    public static void updateCurrentSqlite() {
        if(sqliteManager != null) {
            sqliteManager.close();
            sqliteManager = null;
        }
    }
}
