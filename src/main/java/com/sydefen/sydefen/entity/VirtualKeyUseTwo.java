/*
 * Key that holds a use index parcelled after the base fields, with its type code chosen by the
 * caller.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

public class VirtualKeyUseTwo extends VirtualKey {
    private int useIndex;

    /**
     * type is not in the parcel, so a key rebuilt by the Parcel constructor keeps type 0 until
     * setType is called.
     */
    public VirtualKeyUseTwo(int type) {
        super();
        this.type = type;
    }

    public VirtualKeyUseTwo(Parcel in) {
        super(in);
        useIndex = in.readInt();
    }

    public int getUseIndex() {
        return useIndex;
    }

    public void setUseIndex(int useIndex) {
        this.useIndex = useIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(useIndex);
    }
}
