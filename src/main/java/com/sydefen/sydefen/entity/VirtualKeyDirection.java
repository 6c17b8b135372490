/*
 * Key with type code 12 that holds a direction index, default 0; the index is written after the
 * base fields and read back from the same slot by the Parcel constructor.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

public class VirtualKeyDirection extends VirtualKey {
    private int directionIndex;

    public VirtualKeyDirection() {
        super();
        this.type = 12;
    }

    public VirtualKeyDirection(Parcel in) {
        super(in);
        // This read must match the writeInt in writeToParcel; any new field needs the same change
        // in both methods, in the same order.
        directionIndex = in.readInt();
    }

    public int getDirectionIndex() {
        return directionIndex;
    }

    public void setDirectionIndex(int directionIndex) {
        this.directionIndex = directionIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(directionIndex);
    }
}
