package com.lorrozo.mobile.helper.http.api;

/**
 * Model for a successful user info response from the API
 */
public class UserInfoResponse extends ApiResponse
{
    /**
     * Null if the response has no info object; check ok first.
     */
    public UserInfo info;
}
