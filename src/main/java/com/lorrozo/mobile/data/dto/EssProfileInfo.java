/*
 * Wraps one boolean in a Parcelable so it can travel inside EssInfo. It is encoded as a single
 * int: 1 means true and 0 means false.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class EssProfileInfo implements Parcelable {
    private boolean enabled = false;

    public EssProfileInfo(boolean enabled) {
        setEnabled(enabled);
    }

    public EssProfileInfo(Parcel pc) {
        // Anything other than 1 decodes as false, so a read at the wrong Parcel position quietly
        // yields false and raises no error.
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
     * The Parcel machinery looks this field up by name when it unparcels the class.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EssProfileInfo createFromParcel(Parcel pc) {
            return new EssProfileInfo(pc);
        }

        public EssProfileInfo[] newArray(int arraySize) {
            return new EssProfileInfo[arraySize];
        }
    };
}
