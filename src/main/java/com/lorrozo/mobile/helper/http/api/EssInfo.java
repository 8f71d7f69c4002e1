package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS (Employee Self Service) info
 */
public class EssInfo
{
    /**
     * Field names must match the JSON keys; any section may be null if absent.
     */
    public boolean beta;
    public EssProfileInfo profile;
    public EssTimeoffInfo timeoff;
    public EssWebclockInfo webclock;
    public EssTimecardInfo timecard;
    public EssScheduleInfo schedule;
    public EssHrInfo hr;
}
