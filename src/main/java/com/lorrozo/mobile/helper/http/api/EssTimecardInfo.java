package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS Timecard info
 */
public class EssTimecardInfo
{
    /**
     * Primitive, so it reads false when the response omits the key.
     */
    public boolean enabled;
}
