/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorrozo.mobile;

public class DataBindingTriggerClass {}
