package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS profile info
 */
public class EssProfileInfo
{
    /**
     * Primitive, so it reads false when the response omits the key.
     */
    public boolean enabled;
}
