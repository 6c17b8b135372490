/*
 * Wraps one SQLiteDatabase for the process: getInstance creates the single instance lazily, open
 * builds the helper and obtains a writable database, and the other methods forward SQL to it. open
 * must run before any query, since database stays null until then. execSql, execSqlWithArgs and
 * rawQuery print failures and carry on, while insert lets exceptions reach the caller.
 */
package com.sydefen.sydefen.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager {
    private String tag = "";
    private SQLiteDatabase database = null;
    private DbHelper helper = null;
    private Context context = null;

    private static DbManager instance;

    /**
     * Keeps the context passed on the first call; contexts passed on later calls are ignored.
     */
    public static DbManager getInstance(Context context){
        if (instance == null){
            instance = new DbManager(context);
        }
        return instance;
    }

    private DbManager(Context context) {
        this.tag = DbManager.class.getSimpleName();
        this.context = context;
    }

    public void open() {
        helper = new DbHelper(context);
        database = helper.getWritableDatabase();
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            throw e;
        }
    }

    public void execSql(String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void execSqlWithArgs(String sql, Object[] args) {
        try {
            database.execSQL(sql,args);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing, so callers check the cursor for null before reading it.
     */
    public Cursor rawQuery(String sql, String[] args) {
        try {
            return database.rawQuery(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        private final String tag = DbHelper.class.getSimpleName();

        DbHelper(Context context) {
            // Database file assistant.db at schema version 1, using the default cursor factory.
            super(context, "assistant.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS ConfigEntity(name TEXT,pkg TEXT,cfg TEXT,mode INTEGER,user INTEGER,cid BIGINT,useTime BIGINT,createTime BIGINT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS GameApp(name TEXT,pkg TEXT,addTime BIGINT);");
        }

        /**
         * Re-runs onCreate on a version change; because both statements use IF NOT EXISTS,
         * existing tables keep their columns and rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
