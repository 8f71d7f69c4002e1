package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company mobile info
 */
public class MobileInfo
{
    /**
     * All flags are primitive and read false when absent from the response.
     */
    public boolean mobileEnabled;
    public boolean mobilePunchEnabled;
    public boolean geoDataEnabled;
    public boolean enforceGeoFence;
}
