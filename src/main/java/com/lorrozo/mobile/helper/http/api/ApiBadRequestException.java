package com.lorrozo.mobile.helper.http.api;

// 400

/**
 * This exception is thrown when a bad request (400 HTTP status code) error occurs
 */
public class ApiBadRequestException extends ApiException
{
    /**
     * Carries only a message; the data array inherited from ApiException stays null.
     */
    public ApiBadRequestException(String message)
    {
        super(message);
    }
}
