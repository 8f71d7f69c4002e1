package com.lorrozo.mobile.helper.http.api;

/**
 * Model for a response from the API
 */
public class ApiResponse
{
    /**
     * Boxed Boolean, so it stays null when the response omits the field.
     */
    public Boolean ok;
    public String error;
}
