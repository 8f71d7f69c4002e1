package com.lorrozo.mobile.helper.http.api;

// 401

/**
 * This exception is thrown when an unauthorized (401 HTTP status code) error occurs
 */
public class ApiUnauthorizedException extends ApiException
{
    /**
     * Carries only a message; getData() returns null for this exception.
     */
    public ApiUnauthorizedException(String message)
    {
        super(message);
    }
}
