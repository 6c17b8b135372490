/*
 * Keeps a table of saved apps (name, package, add time) in a database reached through DbManager,
 * which the constructor opens once and every method then shares. saveApp calls containsPackage
 * before inserting, so a package is stored at most once. removeApp deletes the row and then calls
 * containsPackage again to report the result. The query methods catch their own exceptions and
 * return false, -1 or null instead of throwing.
 */
package com.sydefen.sydefen.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.entity.GameApp;

import java.util.ArrayList;
import java.util.List;

public class GameAppStore {
    private String tag = "";
    private DbManager dbHelper = null;

    public GameAppStore(Context context) {
        tag = this.getClass().getSimpleName();
        dbHelper = DbManager.getInstance(context);
        // The database is opened once here, and the methods below rely on it being open; this
        // class never closes it.
        dbHelper.open();
    }

    public boolean containsPackage(String pkg) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.rawQuery("select count(*) from GameApp where pkg=? ", new String[]{pkg});
            // A count(*) query gives one row, so a null cursor, an empty cursor or a count of zero
            // all mean the package is absent.
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //1存在 0 存储成功
    public int saveApp(GameApp app) {
        try {
            // A package that is already stored returns 1 and nothing is written. If
            // containsPackage fails, it reports false, so the insert is still attempted.
            if(containsPackage(app.getPackageName())) return 1;
            ContentValues values = new ContentValues();
            values.put("name", app.getName());
            values.put("pkg", app.getPackageName());
            values.put("addTime", app.getAddTime());

            // A row id of -1 from insert is passed back as the failure code. The log entry is
            // written only after a successful insert.
            if (dbHelper.insert("GameApp", null,values) == -1) return -1;
            FloatLogger.logWithLabel("添加APP", app.getName());
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<GameApp> getAllApps() {
        Cursor cursor = null;
        try {
            List<GameApp> apps = new ArrayList<>();
            // Rows come back newest first, ordered by addTime descending.
            cursor = dbHelper.rawQuery("select name,pkg,addTime from GameApp  order by addTime desc", new String[]{});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GameApp app = new GameApp();
                    app.setName(cursor.getString(0));
                    app.setPackageName(cursor.getString(1));
                    app.setAddTime(cursor.getLong(2));
                    apps.add(app);
                }
                // An empty table gives null, the same as a failed query, not an empty list, so
                // callers must check for null.
                if (apps.size() > 0) {
                    return apps;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public boolean removeApp(String pkg) {
        try {
            dbHelper.execSqlWithArgs("delete from GameApp where pkg=?", new String[]{pkg});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is judged by querying again after the delete. A package that was never stored
        // returns true, and so does a failing containsPackage, because it reports false.
        return !containsPackage(pkg);
    }
}
