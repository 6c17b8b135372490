package com.sydefen.sydefen.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.util.ScreenUtils;

import java.io.Serializable;

/**
 * Base type for on-screen keys; subclasses set a numeric type code and append their own fields
 * after the four written here. width and height hold the key's centre X and Y in dp; widthPx and
 * heightPx hold the same point in pixels.
 */
public class VirtualKey implements Parcelable, Serializable {

    protected int row;
    protected int column;
    protected int width;
    protected int height;
    protected int type;
    protected float widthPx;
    protected float heightPx;

    public VirtualKey() {

    }

    public VirtualKey(int type) {
        this.type = type;
    }

    /**
     * Type and both pixel values are not in the parcel, so type stays 0 here; the pixel values are
     * recomputed from width and height using the current app context.
     */
    public VirtualKey(Parcel in) {
        row = in.readInt();
        column = in.readInt();
        width = in.readInt();
        height = in.readInt();
        widthPx = ScreenUtils.dpToPx(Application.getApp(), width);
        heightPx = ScreenUtils.dpToPx(Application.getApp(), height);
    }

    public static final Creator<VirtualKey> CREATOR = new Creator<VirtualKey>() {
        @Override
        public VirtualKey createFromParcel(Parcel in) {
            return new VirtualKey(in);
        }

        @Override
        public VirtualKey[] newArray(int size) {
            return new VirtualKey[size];
        }
    };

    public float getWidthPx() {
        return widthPx;
    }

    public void setWidthPx(float widthPx) {
        this.widthPx = widthPx;
        this.width = ScreenUtils.pxToDp(Application.getApp(), widthPx);
    }

    public float getHeightPx() {
        return heightPx;
    }

    public void setHeightPx(float heightPx) {
        this.heightPx = heightPx;
        this.height = ScreenUtils.pxToDp(Application.getApp(), heightPx);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        this.widthPx = ScreenUtils.dpToPx(Application.getApp(), width);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        this.heightPx = ScreenUtils.dpToPx(Application.getApp(), height);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(row);
        dest.writeInt(column);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public String toString() {
        return row + "," + column;
    }
}
