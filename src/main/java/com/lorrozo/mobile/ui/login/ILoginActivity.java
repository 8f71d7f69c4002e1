/*
 * Declares the view side of the login screen: field accessors that the presenter reads before a
 * login, and the progress, error, navigation and site-selection callbacks that it drives from task
 * results.
 */
package com.lorrozo.mobile.ui.login;

import java.util.Map;

interface ILoginActivity {

    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    String getAppCode();
    void setAppCode(String appCode);
    Boolean getPrefersHubLogin();
    String getSiteId();
    void setSiteId(String siteId);

    void showProgress();
    void hideProgress();
    void showError(String message);
    void showError(int message);
    void hideError();
    void navigateToFeatureSelector();
    void navigateToHome();
    void showSiteSelection(Map<String, Object>[] siteData);

    void showHubLogin(Boolean hubLogin);
}
