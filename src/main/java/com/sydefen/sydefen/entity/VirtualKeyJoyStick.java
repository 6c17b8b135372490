/*
 * Joystick key with type code 8 that holds a stick radius in dp with a derived pixel radius, a
 * style and a dead zone. It can be built fresh, from a parcel, or converted from any VirtualKey.
 * Conversion copies row, column and size and resets the radius to 40 and the dead zone to 5. After
 * the base fields, its parcel holds stickRadius, stickStyle and deadZone, in that order.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.util.ScreenUtils;

public class VirtualKeyJoyStick extends VirtualKey {

    private int stickRadius = 40;
    private float stickRadiusPx;
    private int stickStyle = 0;
    private int deadZone = 5;

    public VirtualKeyJoyStick() {
        super();
        this.type = 8;
        // The setter fills stickRadiusPx; relying on the 40 initializer alone would leave the
        // pixel radius at 0.
        setStickRadius(40);
        setDeadZone(5);
    }

    public VirtualKeyJoyStick(Parcel in) {
        super(in);
        stickRadius = in.readInt();
        // stickRadiusPx is never parcelled, so it is recomputed here straight after the radius is
        // read.
        stickRadiusPx = ScreenUtils.dpToPx(Application.getApp(), stickRadius);
        stickStyle = in.readInt();
        deadZone = in.readInt();
    }

    /**
     * Only the base position and size are taken from key; any fields of key's own subclass are
     * dropped, and stickStyle stays 0.
     */
    public VirtualKeyJoyStick(VirtualKey key) {
        this.type = 8;
        this.column = key.getColumn();
        this.row = key.getRow();
        // Goes through the setters so the pixel values are recomputed from the copied integers.
        this.setWidth(key.getWidth());
        this.setHeight(key.getHeight());
        setStickRadius(40);
        setDeadZone(5);
    }

    public int getStickRadius() {
        return stickRadius;
    }

    public void setStickRadius(int stickRadius) {
        this.stickRadius = stickRadius;
        this.stickRadiusPx = ScreenUtils.dpToPx(Application.getApp(), stickRadius);
    }

    public int getDeadZone() {
        return deadZone;
    }

    /**
     * There is no clamping; any int is stored.
     */
    public void setDeadZone(int deadZone) {
        this.deadZone = deadZone;
    }

    public int getStickStyle() {
        return stickStyle;
    }

    public void setStickStyle(int stickStyle) {
        this.stickStyle = stickStyle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(stickRadius);
        dest.writeInt(stickStyle);
        dest.writeInt(deadZone);
    }
}
