/*
 * Key with type code 10 that holds a use index, default 0, which is appended to the parcel after
 * the four base fields.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

public class VirtualKeyUseThree extends VirtualKey {
    private int useIndex;

    public VirtualKeyUseThree() {
        super();
        this.type = 10;
    }

    public VirtualKeyUseThree(Parcel in) {
        super(in);
        // The read order must match writeToParcel, which writes useIndex last.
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
