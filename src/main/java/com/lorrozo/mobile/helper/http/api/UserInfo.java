package com.lorrozo.mobile.helper.http.api;

/**
 * Model the user & company info returned from the API
 */
public class UserInfo
{
    /**
     * Either section may be null if the response omits it.
     */
    public EssInfo ess;
    public MobileInfo mobile;
}
