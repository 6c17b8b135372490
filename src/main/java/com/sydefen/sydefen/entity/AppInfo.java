/*
 * Plain Serializable holder for an app's name, package name, icon and a selection flag, with no
 * checks in any setter.
 */
package com.sydefen.sydefen.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private String name;
    private Drawable icon;
    private String packageName;
    /**
     * Each new instance starts unselected; only setSelected changes the flag.
     */
    private boolean selected = false;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
