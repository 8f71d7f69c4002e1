/*
 * Fills EssInfo's timeoff slot. An instance is rebuilt through CREATOR by the Parcel constructor,
 * which reads back exactly what writeToParcel wrote.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two flags, enabled and beta, parcelled as two ints in that order.
 */
public class EssTimeoffInfo implements Parcelable {
    private boolean enabled = false;
    private boolean beta = false;

    public EssTimeoffInfo(boolean enabled, boolean beta) {
        setEnabled(enabled);
        setBeta(beta);
    }

    public EssTimeoffInfo(Parcel pc) {
        // Only 1 counts as true, so ints 1 then 0 give enabled true and beta false.
        enabled = (pc.readInt() == 1);
        beta = (pc.readInt() == 1);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getBeta() {
        return beta;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // This must mirror the constructor's order, so a new field has to be appended in both
        // places or every value after it shifts.
        pc.writeInt(enabled ? 1 : 0);
        pc.writeInt(beta ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel machinery uses this field, looked up by its name, to recreate the object and to
     * allocate typed arrays.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EssTimeoffInfo createFromParcel(Parcel pc) {
            return new EssTimeoffInfo(pc);
        }

        public EssTimeoffInfo[] newArray(int arraySize) {
            return new EssTimeoffInfo[arraySize];
        }
    };
}
