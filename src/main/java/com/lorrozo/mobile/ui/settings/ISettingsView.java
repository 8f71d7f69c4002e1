/*
 * Marker interface for the settings screen's view, declaring no methods.
 */
package com.lorrozo.mobile.ui.settings;

public interface ISettingsView {
}
