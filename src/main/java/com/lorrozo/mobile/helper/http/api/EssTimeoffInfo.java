package com.lorrozo.mobile.helper.http.api;

/**
 * Model for company ESS Timeoff info
 */
public class EssTimeoffInfo
{
    /**
     * Primitive flags read false when the response omits them.
     */
    public boolean beta;
    public boolean enabled;
}
