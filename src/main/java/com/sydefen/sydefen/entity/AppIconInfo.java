/*
 * Holds an app's package name, label and icon, storing the icon as bytes from DrawableCodec rather
 * than as a Drawable so the object can be serialized; getIcon rebuilds a new Drawable from those
 * bytes on every call.
 */
package com.sydefen.sydefen.entity;

import android.graphics.drawable.Drawable;

import com.sydefen.sydefen.util.DrawableCodec;

import java.io.Serializable;

public class AppIconInfo implements Serializable {
    private String packageName;
    private byte[] iconBytes;
    private String label;

    public Drawable getIcon() {
        try {
            return DrawableCodec.decode(iconBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setIcon(Drawable icon) {
        this.iconBytes = DrawableCodec.encode(icon);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
