/*
 * Callbacks the presenter uses for progress, errors and navigation.
 */
package com.lorrozo.mobile.ui;

interface IMainActivity {
    void onDeviceRegister();
    void showProgress();
    void hideProgress();
    void showError(String error);
    void hideError();
}
