package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS Schedule info
 */
public class EssScheduleInfo
{
    public boolean enabled;
    /**
     * Independent of enabled; both flags are read as given.
     */
    public boolean advanced;
}
