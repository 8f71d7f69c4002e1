package com.lorrozo.mobile.helper.url;

/**
 * Enum that represents different URL that be built based on the url type.
 */
public enum URLType {
    /**
     * Each constant is handled by a branch in URLFactory.makeURL; a new constant produces null
     * until a branch is added.
     */
    SCHEDULE, TIMECARD, TIMEOFF
}
