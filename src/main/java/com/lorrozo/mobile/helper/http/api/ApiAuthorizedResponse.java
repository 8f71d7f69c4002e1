package com.lorrozo.mobile.helper.http.api;

/**
 * Model for a successful authorization from the API
 */
public class ApiAuthorizedResponse
{
    /**
     * Fields are public and named to match the JSON keys, so renaming one breaks deserialization.
     */
    public String token_type;
    public String access_token;
}
