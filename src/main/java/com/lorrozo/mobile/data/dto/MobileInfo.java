/*
 * Holds four flags that only the constructors assign; there are getters but no setters. The flags
 * are parcelled as four ints in the order mobileEnabled, mobilePunchEnabled, geoDataEnabled,
 * enforceGeoFence, and the Parcel constructor reads them back in that same order.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class MobileInfo implements Parcelable {
    private boolean mobileEnabled = false;
    private boolean mobilePunchEnabled = false;
    private boolean geoDataEnabled = false;
    private boolean enforceGeoFence = false;

    /**
     * Unlike the Ess records, this constructor assigns the fields directly. With no setters, an
     * instance keeps these values for its whole lifetime.
     */
    public MobileInfo(boolean mobileEnabled, boolean mobilePunchEnabled, boolean geoDataEnabled, boolean enforceGeoFence) {
        this.mobileEnabled = mobileEnabled;
        this.mobilePunchEnabled = mobilePunchEnabled;
        this.geoDataEnabled = geoDataEnabled;
        this.enforceGeoFence = enforceGeoFence;
    }

    public MobileInfo(Parcel pc) {
        // Each read takes one int from the Parcel. For example, ints 1, 1, 0, 1 make every flag
        // true except geoDataEnabled.
        mobileEnabled = (pc.readInt() == 1);
        mobilePunchEnabled = (pc.readInt() == 1);
        geoDataEnabled = (pc.readInt() == 1);
        enforceGeoFence = (pc.readInt() == 1);
    }

    public boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public boolean getMobilePunchEnabled() {
        return mobilePunchEnabled;
    }

    public boolean getGeoDataEnabled() {
        return geoDataEnabled;
    }

    public boolean getEnforceGeoFence() {
        return enforceGeoFence;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // Keep these four writes in step with the Parcel constructor, because reordering them
        // would assign values to the wrong flags.
        pc.writeInt(mobileEnabled ? 1 : 0);
        pc.writeInt(mobilePunchEnabled ? 1 : 0);
        pc.writeInt(geoDataEnabled ? 1 : 0);
        pc.writeInt(enforceGeoFence ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * UserInfo's readParcelable call relies on this field to rebuild a MobileInfo.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MobileInfo createFromParcel(Parcel pc) {
            return new MobileInfo(pc);
        }

        public MobileInfo[] newArray(int arraySize) {
            return new MobileInfo[arraySize];
        }
    };
}
