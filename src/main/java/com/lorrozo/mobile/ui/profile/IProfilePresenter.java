/*
 * Marker interface for the profile screen's presenter, declaring no methods.
 */
package com.lorrozo.mobile.ui.profile;

interface IProfilePresenter {
}
