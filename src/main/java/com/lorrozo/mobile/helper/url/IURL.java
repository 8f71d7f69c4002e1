package com.lorrozo.mobile.helper.url;

/**
 * Functional interface that facilitates building different URLs
 */
public interface IURL {

    /**
     * Construct URL with sub-classes
     *
     * @return URL
     */
    String build();
}
