/*
 * Stores and reads GameRecord rows in the ConfigEntity SQLite table through a shared DbManager,
 * keyed by name, package, mode and user. Each method builds one SQL statement and binds its
 * arguments as strings. It then either maps the cursor's eight columns back onto a GameRecord or
 * runs an update or delete. The list and latest-record queries sort by useTime newest first, so
 * the first row is the most recently used. Failures are printed and turned into false, -1 or null
 * rather than thrown, and the DbManager must have been opened before any call.
 */
package com.sydefen.sydefen.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.util.FloatLogger;

import java.util.ArrayList;
import java.util.List;

public class ConfigDao {
    private String tag = "";
    /**
     * The database wrapper supplied by the caller; every query, insert, update and delete goes
     * through it.
     */
    private DbManager manager = null;

    public ConfigDao(DbManager manager) {
        tag = getClass().getSimpleName();
        this.manager = manager;
    }

    /**
     * Counts rows matching all four key columns and reports whether there is at least one. mode
     * and user are bound as text, and SQLite applies the INTEGER affinity of those columns to the
     * bound value, so "3" matches a stored 3. A null cursor, an empty result or any exception all
     * yield false, so false does not prove the row is absent.
     */
    public boolean exists(String name, String pkg, int mode, int user) {
        Cursor cursor = null;
        try {
            cursor = manager.rawQuery("select count(*) from ConfigEntity where name=? and pkg=? and mode=? and user=?",
                    new String[]{name,pkg,"" + mode, "" + user});
            if (cursor != null && cursor.moveToNext()){
                return cursor.getInt(0) > 0;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // Closed in finally so the cursor is released on the early return as well as on an
            // exception.
            if (cursor != null){
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns 1 if a row with the same key already exists, 0 after inserting, and -1 if any step
     * throws or SQLite reports the insert failed. DbManager.insert rethrows, so a failed insert
     * ends up here as -1.
     */
    public int insert(GameRecord config) {
        try {
            // The key check uses getState() as the user column, matching the value stored below,
            // so inserting the same record twice returns 1 the second time and leaves the first
            // row unchanged.
            if (exists(config.getName(), config.getPackageName(), config.getMode(), config.getState())){
                return 1;
            }
            // Column mapping: getSerializedLayout goes to cfg, getState to user, getServerId to
            // cid and getUpdateTime to useTime; the query methods read the same columns back into
            // the matching setters.
            ContentValues values = new ContentValues();
            values.put("name", config.getName());
            values.put("pkg", config.getPackageName());
            values.put("cfg", config.getSerializedLayout());
            values.put("mode", config.getMode());
            values.put("user", config.getState());
            values.put("cid", config.getServerId());
            values.put("useTime", config.getUpdateTime());
            values.put("createTime", config.getCreateTime());
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, which is
            // passed on as -1.
            if (manager.insert("ConfigEntity", null, values) == -1){
                return -1;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns all rows for one user, newest useTime first, with createTime breaking ties: rows
     * (useTime 5, createTime 2) and (useTime 5, createTime 3) come out with the second first. An
     * empty result returns null rather than an empty list, so callers must check for null.
     */
    public List<GameRecord> queryByUser(int user) {
        Cursor cursor = null;
        try {
            List<GameRecord> ret = new ArrayList<>();
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where user=? order by useTime desc,createTime desc",
                    new String[]{"" + user});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GameRecord config = new GameRecord();
                    // Column indexes follow the order of the select list, from 0 for name through
                    // 7 for createTime.
                    config.setName(cursor.getString(0));
                    config.setPackageName(cursor.getString(1));
                    config.setSerializedLayout(cursor.getString(2));
                    config.setMode(cursor.getInt(3));
                    config.setState(cursor.getInt(4));
                    config.setServerId(cursor.getLong(5));
                    config.setUpdateTime(cursor.getLong(6));
                    config.setCreateTime(cursor.getLong(7));
                    ret.add(config);
                }
                // Reached only when the cursor is non-null; a null cursor or an exception falls
                // through to the null return.
                if (ret.size() > 0){
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same mapping and ordering as queryByUser but over every row; null arguments are passed
     * because the statement has no placeholders.
     */
    public List<GameRecord> queryAll() {
        Cursor cursor = null;
        try {
            List<GameRecord> ret = new ArrayList<>();
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity order by useTime desc,createTime desc",
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GameRecord config = new GameRecord();
                    config.setName(cursor.getString(0));
                    config.setPackageName(cursor.getString(1));
                    config.setSerializedLayout(cursor.getString(2));
                    config.setMode(cursor.getInt(3));
                    config.setState(cursor.getInt(4));
                    config.setServerId(cursor.getLong(5));
                    config.setUpdateTime(cursor.getLong(6));
                    config.setCreateTime(cursor.getLong(7));
                    ret.add(config);
                }
                if (ret.size() > 0){
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Narrows queryByUser to one package and mode; returns null when nothing matches.
     */
    public List<GameRecord> queryByUserPkgMode(int user, String pkg, int mode) {
        Cursor cursor = null;
        try {
            List<GameRecord> ret = new ArrayList<>();
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where user=? and pkg=? and mode=? order by useTime desc,createTime desc",
                    new String[]{"" + user,pkg,"" + mode});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GameRecord config = new GameRecord();
                    config.setName(cursor.getString(0));
                    config.setPackageName(cursor.getString(1));
                    config.setSerializedLayout(cursor.getString(2));
                    config.setMode(cursor.getInt(3));
                    config.setState(cursor.getInt(4));
                    config.setServerId(cursor.getLong(5));
                    config.setUpdateTime(cursor.getLong(6));
                    config.setCreateTime(cursor.getLong(7));
                    ret.add(config);
                }
                if (ret.size() > 0){
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Matches package and mode across all users, so records of different users are interleaved by
     * useTime.
     */
    public List<GameRecord> queryByPkgMode(String pkg, int mode) {
        Cursor cursor = null;
        try {
            List<GameRecord> ret = new ArrayList<>();
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where pkg=? and mode=? order by useTime desc,createTime desc",
                    new String[]{pkg,"" + mode});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GameRecord config = new GameRecord();
                    config.setName(cursor.getString(0));
                    config.setPackageName(cursor.getString(1));
                    config.setSerializedLayout(cursor.getString(2));
                    config.setMode(cursor.getInt(3));
                    config.setState(cursor.getInt(4));
                    config.setServerId(cursor.getLong(5));
                    config.setUpdateTime(cursor.getLong(6));
                    config.setCreateTime(cursor.getLong(7));
                    ret.add(config);
                }
                if (ret.size() > 0){
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sets cid on the row with this name, package, mode and user; if no row has that key the
     * statement changes nothing and raises no error.
     */
    public boolean updateCid(long value, String name,String pkg, int mode, int user) {
        try {
            manager.execSqlWithArgs("update ConfigEntity set cid=? where name=? and pkg = ? and mode=? and user=?",
                    new String[]{"" + value,name, pkg,"" + mode,"" + user});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records a new useTime for a key, which moves that row toward the front of every list and
     * latest-record query here, since they sort by useTime descending.
     */
    public boolean updateUseTime(long value, String name,String pkg, int mode, int user) {
        try {
            manager.execSqlWithArgs("update ConfigEntity set useTime=? where name=? and pkg = ? and mode=? and user=?",
                    new String[]{"" + value,name, pkg,"" + mode,"" + user});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The where clause matches the old user value, so one statement both sets cid and moves the
     * row to newUser. Calling it again with the same arguments matches nothing, because user has
     * already changed.
     */
    public boolean updateCidAndUser(String name,String pkg, int mode, int user, long cid, int newUser) {
        try {
            manager.execSqlWithArgs("update ConfigEntity set cid=?,user=? where name=? and pkg = ? and mode=? and user=?",
                    new String[]{"" + cid,"" + newUser,name,pkg,"" + mode,"" + user});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every row with exactly this key; duplicates sharing the key would all go, though
     * insert avoids creating them.
     */
    public boolean delete(String name,String pkg, int mode, int user) {
        try {
            manager.execSqlWithArgs("delete from ConfigEntity where name=? and pkg = ? and mode=? and user=?",
                    new String[]{name, pkg,"" + mode,"" + user});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteUserOne() {
        try {
            // Removes every row whose user column is 1, whatever its name, package or mode.
            manager.execSql("delete from ConfigEntity where user=1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the most recently used record for a package and user across all modes, or null if
     * none; limit 0,1 means offset 0 and at most one row. Unlike the list queries there is no
     * createTime tie-break, so among equal useTime values the row chosen is up to SQLite.
     */
    public GameRecord findLatestByPkgUser(String pkg, int user) {
        Cursor cursor = null;
        try {
            FloatLogger.logWithLabel("数据", "pkg=" + pkg + ",user=" + user);
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where pkg=? and user=? order by useTime desc limit 0,1",
                    new String[]{pkg,"" + user});
            if (cursor != null && cursor.moveToNext()){
                GameRecord config = new GameRecord();
                config.setName(cursor.getString(0));
                config.setPackageName(cursor.getString(1));
                config.setSerializedLayout(cursor.getString(2));
                config.setMode(cursor.getInt(3));
                config.setState(cursor.getInt(4));
                config.setServerId(cursor.getLong(5));
                config.setUpdateTime(cursor.getLong(6));
                config.setCreateTime(cursor.getLong(7));
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same as findLatestByPkgUser but also restricted to one mode.
     */
    public GameRecord findLatest(String pkg, int user, int mode) {
        Cursor cursor = null;
        try {
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where pkg=? and mode=? and user=? order by useTime desc limit 0,1",
                    new String[]{pkg,"" + mode,"" + user});
            if (cursor != null && cursor.moveToNext()){
                GameRecord config = new GameRecord();
                config.setName(cursor.getString(0));
                config.setPackageName(cursor.getString(1));
                config.setSerializedLayout(cursor.getString(2));
                config.setMode(cursor.getInt(3));
                config.setState(cursor.getInt(4));
                config.setServerId(cursor.getLong(5));
                config.setUpdateTime(cursor.getLong(6));
                config.setCreateTime(cursor.getLong(7));
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    public boolean updateCfg(String name,String pkg, int mode, int user, String cfg) {
        try {
            // Replaces the stored layout and stamps useTime with the current time in milliseconds.
            // Unless another row holds a later useTime, the edited record then becomes the first
            // result of findLatest and of the list queries covering its key.
            manager.execSqlWithArgs("update ConfigEntity set cfg=?,useTime=? where name=? and pkg = ? and mode=? and user=?",
                    new String[]{cfg,"" + System.currentTimeMillis(),name, pkg,"" + mode,"" + user});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // The name is not part of this lookup; only pkg, mode and user are matched.
    public GameRecord findLatestByPkgModeUser(String name,String pkg, int mode, int user) {
        Cursor cursor = null;
        try {
            // Same query as findLatest, binding pkg, mode and user in the order of the
            // placeholders.
            cursor = manager.rawQuery("select name,pkg,cfg,mode,user,cid,useTime,createTime from ConfigEntity where pkg=? and mode=? and user=? order by useTime desc limit 0,1",
                    new String[]{pkg,"" + mode,"" + user});
            if (cursor != null && cursor.moveToNext()){
                GameRecord config = new GameRecord();
                config.setName(cursor.getString(0));
                config.setPackageName(cursor.getString(1));
                config.setSerializedLayout(cursor.getString(2));
                config.setMode(cursor.getInt(3));
                config.setState(cursor.getInt(4));
                config.setServerId(cursor.getLong(5));
                config.setUpdateTime(cursor.getLong(6));
                config.setCreateTime(cursor.getLong(7));
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }
}
