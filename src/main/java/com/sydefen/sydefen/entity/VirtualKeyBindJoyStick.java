/*
 * Key with type code 2 that adds a bind mode and a joystick radius in dp, and keeps a pixel copy
 * of the radius. Its parcel adds bindMode and then joyRadius after the base fields. The Parcel
 * constructor reads them back in that order and recomputes the pixel radius.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.util.ScreenUtils;

public class VirtualKeyBindJoyStick extends VirtualKey {
    /**
     * Defaults are bindMode 1 and a radius of 40 dp.
     */
    private int bindMode = 1;
    private int joyRadius = 40;
    private float joyRadiusPx;

    public VirtualKeyBindJoyStick() {
        super();
        this.type = 2;
        // Uses the setter rather than the field initializer alone so that joyRadiusPx is filled
        // in; otherwise it would stay 0.
        setJoyRadius(40);
    }

    public VirtualKeyBindJoyStick(Parcel in) {
        super(in);
        bindMode = in.readInt();
        joyRadius = in.readInt();
        // joyRadiusPx is never parcelled and is rebuilt from the current app context.
        joyRadiusPx = ScreenUtils.dpToPx(Application.getApp(), joyRadius);
    }

    public int getBindMode() {
        return bindMode;
    }

    public void setBindMode(int bindMode) {
        this.bindMode = bindMode;
    }

    public int getJoyRadius() {
        return joyRadius;
    }

    public void setJoyRadius(int joyRadius) {
        // Keeps joyRadiusPx derived from joyRadius; assigning the field directly would leave them
        // out of step.
        this.joyRadius = joyRadius;
        this.joyRadiusPx = ScreenUtils.dpToPx(Application.getApp(), joyRadius);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(bindMode);
        dest.writeInt(this.joyRadius);
    }
}
