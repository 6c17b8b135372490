/*
 * Key with type code 7 that carries a combo index; the index is parcelled after the four base
 * fields and read back from the same slot.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

public class VirtualKeyCombin extends VirtualKey {
    public int getComboIndex() {
        return comboIndex;
    }

    public void setComboIndex(int comboIndex) {
        this.comboIndex = comboIndex;
    }

    /**
     * The 0 default only remains on unparcelled keys when the parcel held 0, because both
     * constructors overwrite it.
     */
    private int comboIndex = 0;

    public VirtualKeyCombin(int comboIndex) {
        super();
        this.type = 7;
        this.comboIndex = comboIndex;
    }

    public VirtualKeyCombin(Parcel in) {
        super(in);
        comboIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(comboIndex);
    }
}
