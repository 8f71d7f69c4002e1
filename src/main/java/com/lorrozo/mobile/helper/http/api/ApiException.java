/*
 * Checked exception for API failures that holds a message and an optional array of detail maps.
 */
package com.lorrozo.mobile.helper.http.api;

import java.util.Map;

/**
 * Generic exception for API exceptions
 */
public class ApiException extends Exception {
    private Map<String, Object>[] data;

    public ApiException(String message) {
        // Passes null data, so getData returns null for exceptions built this way.
        this(message, null);
    }

    public ApiException(String message, Map<String, Object>[] data) {
        super(message);
        this.data = data;
    }

    public Map<String, Object>[] getData() {
        return this.data;
    }
}
