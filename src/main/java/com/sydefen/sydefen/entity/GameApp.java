/*
 * Carries a game's name, package name and a raw long add time between Android components as a
 * Parcelable. CREATOR rebuilds an instance through the protected Parcel constructor, which reads
 * the fields in the same order writeToParcel writes them, so the two methods must change together.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GameApp implements Parcelable {
    private String name;
    private String packageName;
    /**
     * The unit and epoch of this value are set by callers.
     */
    private long addTime;

    public GameApp() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: name, packageName, then
     * addTime.
     */
    protected GameApp(Parcel in) {
        name = in.readString();
        packageName = in.readString();
        addTime = in.readLong();
    }

    /**
     * Android finds this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<GameApp> CREATOR = new Creator<GameApp>() {
        @Override
        public GameApp createFromParcel(Parcel in) {
            return new GameApp(in);
        }

        @Override
        public GameApp[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new GameApp[size];
        }
    };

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

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString in the constructor gives null back.
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeLong(addTime);
    }
}
