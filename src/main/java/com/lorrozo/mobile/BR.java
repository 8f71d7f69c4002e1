/*
 * Holds a single constant, _all, whose value is zero.
 */
package com.lorrozo.mobile;

public class BR {
    public static final int _all = 0;
}
