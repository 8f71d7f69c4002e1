/*
 * Pairs an EssInfo with a MobileInfo so a user's whole feature set moves through a Parcel in one
 * call. Unparcelling it rebuilds EssInfo's six nested records and MobileInfo's four flags in turn.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    private EssInfo ess = null;
    private MobileInfo mobile = null;

    /**
     * Either argument may be null, and the getters then return null.
     */
    public UserInfo(EssInfo ess, MobileInfo mobile) {
        setEss(ess);
        setMobile(mobile);
    }

    public UserInfo(Parcel pc) {
        // ess is read before mobile to match writeToParcel. Each may come back null if it was null
        // when written.
        ess = pc.readParcelable(EssInfo.class.getClassLoader());
        mobile = pc.readParcelable(MobileInfo.class.getClassLoader());
    }

    public void setEss(EssInfo ess) {
        this.ess = ess;
    }

    public EssInfo getEss() {
        return ess;
    }

    public void setMobile(MobileInfo mobile) {
        this.mobile = mobile;
    }

    public MobileInfo getMobile() {
        return mobile;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // The flags are forwarded, so both nested objects, and EssInfo's own records, are written
        // under the same context.
        pc.writeParcelable(ess, flags);
        pc.writeParcelable(mobile, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel machinery calls createFromParcel here to rebuild a UserInfo and newArray to
     * allocate typed arrays.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserInfo createFromParcel(Parcel pc) {
            return new UserInfo(pc);
        }

        public UserInfo[] newArray(int arraySize) {
            return new UserInfo[arraySize];
        }
    };
}
