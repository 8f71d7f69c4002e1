/*
 * Declares the actions the login screen hands to its presenter.
 */
package com.lorrozo.mobile.ui.login;

interface ILoginPresenter {
    void login();
    boolean fillCredentials();
    void switchLogin();
}
