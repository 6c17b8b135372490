/*
 * Key with type code 1 that carries a continue count, default 1, which is appended to the parcel
 * after the base fields.
 */
package com.sydefen.sydefen.entity;

import android.os.Parcel;

public class VirtualKeyContinue extends VirtualKey {
    private int continueCount = 1;

    /**
     * Relies on the implicit super(), so the base fields keep their defaults.
     */
    public VirtualKeyContinue() {
        this.type = 1;
    }

    public VirtualKeyContinue(Parcel in) {
        super(in);
        continueCount = in.readInt();
    }

    public int getContinueCount() {
        return continueCount;
    }

    /**
     * There is no range check; zero or negative counts are stored as given.
     */
    public void setContinueCount(int continueCount) {
        this.continueCount = continueCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(continueCount);
    }
}
