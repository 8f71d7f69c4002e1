/*
 * Bundles six feature records (schedule, timecard, timeoff, webclock, profile, hr) into one
 * Parcelable. writeToParcel stores each record with writeParcelable, which puts the record's class
 * name ahead of its own fields. The Parcel constructor reads the records back in the same fixed
 * order. Any of the six may be null: writeParcelable stores a null marker for it, and
 * readParcelable returns null.
 */
package com.lorrozo.mobile.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class EssInfo implements Parcelable {
    private EssScheduleInfo schedule = null;
    private EssTimecardInfo timecard = null;
    private EssTimeoffInfo timeoff = null;
    private EssWebclockInfo webclock = null;
    private EssProfileInfo profile = null;
    private EssHrInfo hr = null;

    /**
     * Each argument is stored as given, null included, so callers of the getters must handle null
     * records.
     */
    public EssInfo(EssScheduleInfo schedule, EssTimecardInfo timecard, EssTimeoffInfo timeoff, EssWebclockInfo webclock, EssProfileInfo profile, EssHrInfo hr) {
        setSchedule(schedule);
        setTimecard(timecard);
        setTimeoff(timeoff);
        setWebclock(webclock);
        setProfile(profile);
        setHr(hr);
    }

    /**
     * The reads must follow the order in writeToParcel exactly, because swapping two lines would
     * pass one record's bytes to another type's reader. Each class loader lets the Parcel resolve
     * the class name that was stored with the record.
     */
    public EssInfo(Parcel pc) {
        schedule = pc.readParcelable(EssScheduleInfo.class.getClassLoader());
        timecard = pc.readParcelable(EssTimecardInfo.class.getClassLoader());
        timeoff = pc.readParcelable(EssTimeoffInfo.class.getClassLoader());
        webclock = pc.readParcelable(EssWebclockInfo.class.getClassLoader());
        profile = pc.readParcelable(EssProfileInfo.class.getClassLoader());
        hr = pc.readParcelable(EssHrInfo.class.getClassLoader());
    }

    public void setSchedule(EssScheduleInfo schedule) {
        this.schedule = schedule;
    }

    public void setTimecard(EssTimecardInfo timecard) {
        this.timecard = timecard;
    }

    public void setTimeoff(EssTimeoffInfo timeoff) {
        this.timeoff = timeoff;
    }

    public void setWebclock(EssWebclockInfo webclock) {
        this.webclock = webclock;
    }

    public void setProfile(EssProfileInfo profile) {
        this.profile = profile;
    }

    public void setHr(EssHrInfo hr) {
        this.hr = hr;
    }

    public EssScheduleInfo getSchedule() {
        return schedule;
    }

    public EssTimecardInfo getTimecard() {
        return timecard;
    }

    public EssTimeoffInfo getTimeoff() {
        return timeoff;
    }

    public EssWebclockInfo getWebclock() {
        return webclock;
    }

    public EssProfileInfo getProfile() {
        return profile;
    }

    public EssHrInfo getHr() {
        return hr;
    }

    // Parcelable Members
    @Override
    public void writeToParcel(Parcel pc, int flags) {
        // The flags are passed on unchanged, so every nested record is written under the same
        // context as this object.
        pc.writeParcelable(schedule, flags);
        pc.writeParcelable(timecard, flags);
        pc.writeParcelable(timeoff, flags);
        pc.writeParcelable(webclock, flags);
        pc.writeParcelable(profile, flags);
        pc.writeParcelable(hr, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readParcelable, as UserInfo uses it, needs this field to rebuild an EssInfo from its Parcel
     * data.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EssInfo createFromParcel(Parcel pc) {
            return new EssInfo(pc);
        }

        public EssInfo[] newArray(int arraySize) {
            return new EssInfo[arraySize];
        }
    };
}
