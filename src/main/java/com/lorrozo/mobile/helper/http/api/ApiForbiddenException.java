package com.lorrozo.mobile.helper.http.api;

// 403

/**
 * This exception is thrown when a forbidden (403 HTTP status code) error occurs
 */
public class ApiForbiddenException extends ApiException
{
    /**
     * Carries only a message; getData() returns null for this exception.
     */
    public ApiForbiddenException(String message)
    {
        super(message);
    }
}
