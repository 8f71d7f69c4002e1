/*
 * Carries two flags, enabled and advanced, through a Parcel as two ints. writeToParcel and the
 * Parcel constructor use the same order.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class EssScheduleInfo implements Parcelable {
    private boolean enabled = false;
    private boolean advanced = false;

    public EssScheduleInfo(boolean enabled, boolean advanced) {
        setEnabled(enabled);
        setAdvanced(advanced);
    }

    /**
     * The order matters because enabled is the first int and advanced the second, so reading them
     * the other way round would swap the flags. For example, ints 1 then 0 give enabled true and
     * advanced false.
     */
    public EssScheduleInfo(Parcel pc) {
        enabled = (pc.readInt() == 1);
        advanced = (pc.readInt() == 1);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getAdvanced() {
        return advanced;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // Each instance takes exactly two ints in the Parcel, and EssInfo relies on that when it
        // reads the next record.
        pc.writeInt(enabled ? 1 : 0);
        pc.writeInt(advanced ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel machinery calls createFromParcel here to rebuild the object and newArray to
     * allocate typed arrays.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EssScheduleInfo createFromParcel(Parcel pc) {
            return new EssScheduleInfo(pc);
        }

        public EssScheduleInfo[] newArray(int arraySize) {
            return new EssScheduleInfo[arraySize];
        }
    };
}
