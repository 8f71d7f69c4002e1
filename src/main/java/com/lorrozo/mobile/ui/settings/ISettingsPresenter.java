/*
 * Marker interface for the settings screen's presenter, declaring no methods.
 */
package com.lorrozo.mobile.ui.settings;

public interface ISettingsPresenter {
}
