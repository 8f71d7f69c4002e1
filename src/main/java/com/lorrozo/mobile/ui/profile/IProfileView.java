/*
 * Marker interface for the profile screen's view, declaring no methods.
 */
package com.lorrozo.mobile.ui.profile;

public interface IProfileView {
}
