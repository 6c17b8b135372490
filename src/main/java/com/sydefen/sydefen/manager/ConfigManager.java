/*
 * Keeps game layout records (GameRecord) in a local database through ConfigDao and mirrors adds,
 * edits and deletes to server endpoints. Two pieces of shared state scope the calls. packageName,
 * where empty means all packages, selects the package. combineMode is passed as the user value to
 * DAO queries, stored as the state of new records, and blocks every remote call while it is 0. A
 * separate in-memory map holds official records grouped by package. Remote uploads and deletes are
 * retried on error, for up to three attempts each.
 */
package com.sydefen.sydefen.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.b.a.a.a_2;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.callback.DefaultCallback;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.cache.ConfigDao;
import com.sydefen.sydefen.cache.DbManager;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.JsonUtils;
import com.sydefen.sydefen.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 配置管理器
 */
public class ConfigManager {



    private String packageName = "";
    private String appName = "";
    /**
     * Official records keyed by package name, rebuilt from scratch by each addOfficialConfigs
     * call.
     */
    Map<String, List<GameRecord>> configMap = new HashMap<String, List<GameRecord>>();
    /**
     * Holds 0 or 1. It doubles as the user or state value in DAO calls and as the switch for
     * server sync.
     */
    int combineMode = 0;

    /**
     * Read from UserSession when the instance is built. Later token changes reach this field only
     * through setLoginToken.
     */
    String loginToken = UserSession.getInstance().getLoginToken();
    boolean enabled = false;
    /**
     * Stays null if opening the database fails. Every DAO-backed method then returns null, false
     * or -1, or does nothing, instead of touching storage.
     */
    ConfigDao configDao;
    static ConfigManager instance;

    public ConfigManager() {
        try {
            DbManager manager = DbManager.getInstance(Application.getApp());
            manager.open();
            configDao = new ConfigDao(manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the package that scopes later calls and resolves its display label. KeyConfigManager
     * loads its default config only after both fields are set.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        this.appName = loadAppName(packageName);
        KeyConfigManager.getInstance().loadDefaultConfig();
    }

    /**
     * Falls back to the package name itself when no installed package matches.
     */
    private String loadAppName(String packageName) {
        try {
            PackageManager pm = Application.getApp().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }


    public void setLoginToken(String loginToken) {

        this.loginToken = loginToken;
    }

    /**
     * Replaces the whole map. Records are grouped by package in input order, every record for a
     * package is kept, and a null list leaves the map empty.
     */
    public void addOfficialConfigs(List<GameRecord> gameUrlEntityList) {
        Logger.log("官方配置", "添加官方配置 -> " + (gameUrlEntityList == null ? 0 : gameUrlEntityList.size()));
        configMap.clear();
        if (gameUrlEntityList != null) {
            for (GameRecord gameRecord : gameUrlEntityList) {
                String packageName = gameRecord.getPackageName();

                Logger.log("官方配置", gameRecord.getMode() + "-- 添加官方配置 -- " + packageName);

                List<GameRecord> configList = configMap.get(packageName);
                if (configList == null) {

                    configList = new ArrayList<>();
                }
                configList.add(gameRecord);
                configMap.put(packageName, configList);
            }
        }
    }

    public void setCombineMode(boolean combineMode) {
        this.combineMode = combineMode ? 1 : 0;
    }

    /**
     * With no package selected, this returns every stored record and ignores mode. Otherwise,
     * combineMode 1 queries by package and mode alone, while 0 also passes 0 as the user.
     */
    public List<GameRecord> getCombinedConfigs(int mode) {
        Logger.logDebug("---", packageName + "-----getConfigEntitysCombine----" + (configDao == null));
        if (configDao == null) {
            return null;
        }
        if (packageName == null || TextUtils.isEmpty(packageName)) {
            return configDao.queryAll();
        } else {
            if (combineMode == 1) {
                return configDao.queryByPkgMode(packageName, mode);
            } else {
                return configDao.queryByUserPkgMode(combineMode, packageName, mode);
            }
        }
    }

    /**
     * Works only on the in-memory official map. With no package, it returns every official record
     * regardless of mode. Otherwise, mode -1 keeps all of the package's records and any other mode
     * filters them, so records with modes 1, 2, 1 and mode 1 give two. A package absent from the
     * map gives null rather than an empty list.
     */
    public List<GameRecord> getOfficialConfigs(int mode) {
        Logger.logDebug("---", packageName + "-----getOfficialConfig----");
        if (packageName == null || TextUtils.isEmpty(packageName)) {
            List<GameRecord> officialConfigList = new ArrayList<>();
            Collection<List<GameRecord>> all = configMap.values();
            for (List<GameRecord> records : all) {
                officialConfigList.addAll(records);
            }
            return officialConfigList;
        } else {
            List<GameRecord> configListForOfficial = configMap.get(packageName);
            if (configListForOfficial != null) {
                List<GameRecord> officialConfigList = new ArrayList<GameRecord>();
                for (GameRecord configEntity : configListForOfficial) {
                    if (mode == -1) {
                        officialConfigList.add(configEntity);
                    } else if (configEntity.getMode() == mode) {
                        officialConfigList.add(configEntity);
                    }
                }
                return officialConfigList;
            }
        }
        return null;
    }

    public int getCombineMode() {
        return combineMode;
    }

    /**
     * combineMode drops to 0 only to read the user-0 records. It is set to 1 before uploading,
     * because uploadConfig skips everything while it is 0. It stays at 1 afterwards, whatever it
     * was before.
     */
    public void uploadLocalConfigs() {
        combineMode = 0;
        List<GameRecord> configEntities = getLocalConfigs();
        combineMode = 1;
        if (configEntities != null) {
            for (GameRecord localConfig : configEntities) {
                uploadConfig(localConfig, 0);
            }
        }
    }

    public List<GameRecord> getLocalConfigs() {
        if (configDao != null) {
            return configDao.queryByUser(combineMode);
        }
        return null;
    }


    public GameRecord getCurrentConfig() {
        if (configDao != null) {
            return configDao.findLatestByPkgUser(packageName, combineMode);
        }
        return null;
    }

    public boolean deleteSyncedConfigs() {
        boolean deleted = false;
        if (configDao != null) {
            deleted = configDao.deleteUserOne();
        }
        return deleted;
    }


    /**
     * The chain is given the record's name, package, token, device id, layout and mode. On error,
     * the method calls itself with times + 1 while times is below 2, so attempts run with 0, 1 and
     * 2: three in all. On success with no err value and a ci other than -1, the returned id is
     * written to the local row matched by name, package, mode and state.
     */
    private void uploadConfig(final GameRecord configEntity, final int times) {
        if (combineMode == 0) {
            FloatLogger.logWithLabel("悬浮窗", "用户未登录，忽略");
            return;
        }
        a_2.e().a("http://203.0.113.10:8080/DataMobileApi?fn=addConfig")
                .a("n", configEntity.getName())
                .a("p", configEntity.getPackageName())
                .a("t", "" + loginToken)
                .a("i", "" + UserSession.getInstance().getDeviceId())
                .a("cfg", configEntity.getSerializedLayout())
                .a("ct", "" + configEntity.getMode())
                .a()
                .b(new ResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        FloatLogger.logWithLabel("悬浮窗", "同步服务端的 失败 " + e);
                        if (times < 2) {
                            uploadConfig(configEntity, times+1);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject, int i) {
                        String code = JsonUtils.getString(jsonObject, "err");
                        FloatLogger.logWithLabel("悬浮窗", "同步服务端的 结果 " + jsonObject);
                        if (StringUtils.isEmpty(code)) {
                            long cid = JsonUtils.getLong(jsonObject, "ci");
                            if (cid != -1) {
                                //把服务端返回的id保存到本地数据库
                                if (configDao != null) {
                                    configDao.updateCidAndUser(configEntity.getName(), configEntity.getPackageName(), configEntity.getMode(), configEntity.getState(), cid, 1);
                                }
                            }
                        }
                    }
                });
    }

    private void updateRemoteConfig(long cid, String value, final int times) {
        if (combineMode == 0) {
            return;
        }
        // Passes the server id, token, device id and new layout, and a DefaultCallback handles the
        // response.
        a_2.e().a("http://203.0.113.10:8080/DataMobileApi?fn=updateConfig")
                .a("ci", "" + cid)
                .a("t", "" + loginToken)
                .a("i", "" + UserSession.getInstance().getDeviceId())
                .a("cfg", value)
                .a()
                .b(new DefaultCallback());
    }

    /**
     * Stamps the current time on the record matched by name, package, mode and combineMode.
     */
    public boolean updateConfigTime(String name, String packagename, int mode) {
        if (configDao != null) {
            return configDao.updateUseTime(System.currentTimeMillis(), name, packagename, mode, combineMode);
        }
        return false;
    }

    public boolean configExistsFor(String name, String packagename, int mode) {
        if (configDao != null) {
            return configDao.exists(name, packagename, mode, combineMode);
        }
        return false;
    }

    public boolean configExists(String name, int mode) {
        return configExistsFor(name, packageName, mode);
    }


    /**
     * 已经保存过了
     */
    public boolean saveConfig(String name, int mode, String cfg) {
        return saveConfigFor(name, packageName, mode, cfg);
    }

    /**
     * Writes the new layout locally, rereads the record, and mirrors the change. A positive server
     * id means the server already holds the record, so only its layout is updated remotely;
     * otherwise the whole record is uploaded. The result is whether the record still exists
     * locally, not whether the server call worked.
     */
    public boolean saveConfigFor(String name, String packagename, int mode, String cfg) {
        if (configDao != null) {
            configDao.updateCfg(name, packagename, mode, combineMode, cfg);
            GameRecord newConfig = configDao.findLatestByPkgModeUser(name, packagename, mode, combineMode);
            if (newConfig != null) {
                if (newConfig.getServerId() > 0) {
                    //服务端已有该配置，更新
                    updateRemoteConfig(newConfig.getServerId(), cfg, 0);
                } else {
                    //服务端还没有保存，上传
                    uploadConfig(newConfig, 0);
                }
            }
        }
        return configDao != null && configDao.exists(name, packagename, mode, combineMode);
    }

    public int addConfig(String name, int mode, String cfg) {
        return addConfigFor(name, packageName, mode, cfg);
    }

    /**
     * Builds a record with one timestamp for both creation and update, and with its state set to
     * combineMode. Only an insert result of exactly 0 triggers the upload. Any other result is
     * returned without syncing, and -1 is returned when no DAO exists.
     */
    public int addConfigFor(String name, String packagename, int mode, String cfg) {
        int lastSaved = -1;
        if (configDao != null) {
            GameRecord newConfig = new GameRecord();
            long now = System.currentTimeMillis();
            newConfig.setCreateTime(now);
            newConfig.setMode(mode);
            newConfig.setSerializedLayout(cfg);
            newConfig.setPackageName(packagename);
            newConfig.setName(name);
            newConfig.setState(combineMode);
            newConfig.setUpdateTime(now);
            lastSaved = configDao.insert(newConfig);
            if (lastSaved == 0) {
                FloatLogger.logWithLabel("悬浮窗", "同步到服务端 "+ name);
                uploadConfig(newConfig, 0);
            }
        }
        return lastSaved;
    }

    public GameRecord getConfigByType(int mode) {
        if (configDao != null) {
            return configDao.findLatest(packageName, combineMode, mode);
        }
        return null;

    }

    /**
     * Deletes by name, package, mode and the record's own state. The server copy is removed when
     * the record has a positive server id. Returns true only if the row is gone afterwards.
     */
    public boolean deleteConfigEntity(GameRecord configEntity) {
        if (configEntity != null && configDao != null) {
            configDao.delete(configEntity.getName(), configEntity.getPackageName(), configEntity.getMode(), configEntity.getState());
            if (configEntity.getServerId() > 0) {
                deleteRemoteConfig(configEntity.getServerId(), 0);
            }
            return !configDao.exists(configEntity.getName(), configEntity.getPackageName(), configEntity.getMode(), configEntity.getState());
        }


        return false;
    }

    /**
     * Follows the same retry rule as uploadConfig: at most three attempts, with times 0, 1 and 2.
     * A success is only logged.
     */
    private void deleteRemoteConfig(long cid, final int times) {
        if (combineMode == 0) {
            FloatLogger.logWithLabel("悬浮窗", "用户未登录，忽略");
            return;
        }
        a_2.e().a("http://203.0.113.10:8080/DataMobileApi?fn=delConfig")
                .a("ci", "" + cid)
                .a("t", "" + loginToken)
                .a("i", "" + UserSession.getInstance().getDeviceId())
                .a()
                .b(new ResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        FloatLogger.logWithLabel("悬浮窗", "同步服务端的 失败 " + e);
                        if (times < 2) {
                            deleteRemoteConfig(cid, times+1);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject, int i) {
                        FloatLogger.logWithLabel("悬浮窗", "删除服务端配置的 结果 " + jsonObject);
                    }
                });
    }

    /**
     * combineMode 1 returns every stored record, while 0 returns only the records queried for user
     * 0.
     */
    public List<GameRecord> getCombinedConfigsAll() {
        if (configDao != null) {
            if (combineMode == 1) {
                return configDao.queryAll();
            } else {
                return configDao.queryByUser(combineMode);
            }
        }
        return null;

    }

    /**
     * Stores the server id on the matched record and passes 1 as the final argument, as
     * uploadConfig does after a successful upload.
     */
    public boolean addSyncRecord(String name, String pkg, int mode, int user, long cid) {
        if (configDao != null) {
            return configDao.updateCidAndUser(name, pkg, mode, user, cid, 1);
        }
        return false;
    }

    /**
     * Stores a record that came from the server. Its state is fixed at 1, the server id and update
     * time come from the caller, and creation time is left unset. Nothing is uploaded back.
     */
    public int insertSyncedConfig(String name, String pkg, int mode, String cfg, long cid, long utime) {
        int lastSaved = -1;
        if (configDao != null) {
            FloatLogger.logWithLabel("手柄","同步服务端的配置文件 "+pkg+","+mode+","+name);

            GameRecord newConfig = new GameRecord();
            newConfig.setMode(mode);
            newConfig.setSerializedLayout(cfg);
            newConfig.setPackageName(pkg);
            newConfig.setName(name);
            newConfig.setState(1);
            newConfig.setServerId(cid);
            newConfig.setUpdateTime(utime);
            lastSaved = configDao.insert(newConfig);
        }
        return lastSaved;
    }
}
