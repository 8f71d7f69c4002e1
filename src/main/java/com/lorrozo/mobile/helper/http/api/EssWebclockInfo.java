package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS Webclock info
 */
public class EssWebclockInfo
{
    /**
     * Primitive, so it reads false when the response omits the key.
     */
    public boolean enabled;
}
