/*
 * Holds one on/off flag and moves it across Android Parcel boundaries as a single int, 1 for true
 * and 0 for false. CREATOR rebuilds it through the Parcel constructor.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class EssHrInfo implements Parcelable {
    private boolean enabled = false;

    public EssHrInfo(boolean enabled) {
        setEnabled(enabled);
    }

    public EssHrInfo(Parcel pc) {
        // Only an int of exactly 1 reads as true, so any other value, such as 2 or -1, gives
        // false.
        enabled = (pc.readInt() == 1);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        pc.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readParcelable finds this public static field by its name to recreate the object, so the
     * name must stay CREATOR.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EssHrInfo createFromParcel(Parcel pc) {
            return new EssHrInfo(pc);
        }

        public EssHrInfo[] newArray(int arraySize) {
            return new EssHrInfo[arraySize];
        }
    };
}
