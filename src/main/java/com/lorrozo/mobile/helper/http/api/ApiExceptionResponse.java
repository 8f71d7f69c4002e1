package com.lorrozo.mobile.helper.http.api;

import java.util.Map;

/**
 * This is the template used to transform the JSON response in case of an error
 * that happens contacting the API
 */
public class ApiExceptionResponse
{
    public String id;
    public String code;
    public String status;
    public String detail;
    /**
     * Each key maps to an array of maps, matching the shape ApiException keeps as data.
     */
    public Map<String, Map<String, Object>[]> meta;
}
