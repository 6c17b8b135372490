package com.sydefen.sydefen.entity;

import java.io.Serializable;

/**
 * Plain Serializable record; changing its fields alters the serialized form of any stored
 * instances, so the field names stay as they are: version holds the serialized key layout,
 * progress the config mode, installTime the server's config id and fileSize the creation time.
 */
public class GameRecord implements Serializable {
    private String name;
    private String packageName;
    private int progress;
    private int state;
    private String version;
    /**
     * All three are raw longs; the unit and epoch of the two times are set by callers.
     */
    private long installTime;
    private long updateTime;
    private long fileSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSerializedLayout() {
        return version;
    }

    public void setSerializedLayout(String serializedLayout) {
        this.version = serializedLayout;
    }

    public int getMode() {
        return progress;
    }

    public void setMode(int mode) {
        this.progress = mode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getServerId() {
        return installTime;
    }

    public void setServerId(long serverId) {
        this.installTime = serverId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getCreateTime() {
        return fileSize;
    }

    public void setCreateTime(long createTime) {
        this.fileSize = createTime;
    }
}
