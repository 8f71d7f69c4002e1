package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company HR info
 */
public class EssHrInfo
{
    /**
     * Primitive, so it reads false when the response omits the key.
     */
    public boolean enabled;
}
