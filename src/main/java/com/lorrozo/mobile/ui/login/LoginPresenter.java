/*
 * Runs the login flow for an ILoginActivity view: login reads the view's fields, shows progress
 * and starts a LoginTask with this presenter as its delegate. onTaskResult then turns the task's
 * error or ApiResponse into an error message, a site selection dialog, a return home after
 * clearing the stored instance id, or the feature selector. fillCredentials fills the view from
 * the stored active user and logs in at once, and switchLogin toggles the app code field. The view
 * must be a BaseActivity, because it is cast to reach the application context and string
 * resources.
 */
package com.lorrozo.mobile.ui.login;

import com.google.gson.Gson;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiBadRequestException;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.helper.http.api.ApiResponse;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.user.LoginTask;
import com.lorrozo.mobile.ui.base.BaseActivity;

/**
 * LoginPresenter for LoginActivity
 */
public class LoginPresenter implements ILoginPresenter, IAsyncTaskResult {
    private static String TAG = "LoginPresenter";

    /* Local Variables */
    private final ILoginActivity mActivity;
    private final IData mData;
    private final IHttpHelper mHttpHelper;
    private final Gson mGson;

    public LoginPresenter(ILoginActivity activity) {
        this.mData = KeyVal.getSharedInstance(((BaseActivity)activity).getApplicationContext());
        this.mHttpHelper = HttpHelper.getSharedInstance();
        this.mGson = new Gson();
        this.mActivity = activity;
    }

    /**
     * Called by registered asynchronous task
     */
    @Override
    public void onTaskResult(AsyncTaskResult asyncTaskResult) {
        // The error is checked first; the result is read only when there is no error.
        Exception ex = asyncTaskResult.getError();
        if(ex != null) {
            // An unauthorized error restarts from MainActivity instead of showing a message.
            if (ex instanceof ApiUnauthorizedException){
                // Clear instance id
                mData.deleteInstanceId();
                // Return to the start of the login process
                mActivity.navigateToHome();
            } else if (ex instanceof ApiForbiddenException) {

                // Forbidden messages are compared as exact strings: first a literal code for a
                // forbidden user, then the text of the terminated-user resource. Any other
                // forbidden message falls through to clearing the instance id and going home.
                if (ex.getMessage().equals("tw_user_forbidden")){
                    mActivity.showError(R.string.login_presenter_user_forbidden);
                    mActivity.hideProgress();
                    return;
                }

                if (ex.getMessage().equals(((BaseActivity)mActivity).getString(R.string.login_presenter_user_terminated))){
                    mActivity.showError(R.string.login_presenter_user_terminated);
                    mActivity.hideProgress();
                    return;
                }
                // Clear instance id
                mData.deleteInstanceId();
                // Return to the start of the login process
                mActivity.navigateToHome();
            } else if (ex instanceof ApiBadRequestException && ex.getMessage().equals("user_unauthorized")) {
                // Only a bad request whose message is exactly user_unauthorized gets this message;
                // other bad requests reach the final branch.
                mActivity.showError(R.string.login_presenter_user_unauthorized);
                mActivity.hideProgress();
            // If we get multiple sites back, show the site selection dialog
            } else if (ex instanceof ApiException && ex.getMessage().equals("user_multiple_sites_found")) {
                // Progress is hidden inside showSiteSelection; login reads getSiteId, so the next
                // login sends the chosen site.
                mActivity.showSiteSelection(((ApiException) ex).getData());
            } else {
                 // Shows the raw exception message; a null message falls back to the unknown-error
                 // text in showError.
                 mActivity.showError(ex.getMessage());
                 mActivity.hideProgress();
            }
        } else {
            // The task result is cast to ApiResponse, which is what this branch expects LoginTask
            // to return.
            ApiResponse response = ((ApiResponse)asyncTaskResult.getResult());
            if (response.ok) {
                mActivity.navigateToFeatureSelector();
            } else {
                // The cast selects the String overload, and null there shows the generic
                // unknown-error text.
                mActivity.showError((String) null);
                mActivity.hideProgress();
            }
        }
    }

    @Override
    public void login() {
        mActivity.hideError();
        // showProgress also disables the login button until hideProgress or a navigation.
        mActivity.showProgress();

        String username = mActivity.getUsername();
        String password = mActivity.getPassword();
        String appCode = mActivity.getAppCode();
        String siteId = mActivity.getSiteId();
        Boolean prefersHubLogin = mActivity.getPrefersHubLogin();

        LoginTask task = new LoginTask(mHttpHelper, mData, mGson, ((BaseActivity) mActivity).getApplicationContext());
        task.delegate = this;
        // LoginTask gets the values by position: username, password, siteId, appCode, then "true"
        // or "false" for hub login; siteId may be null.
        task.execute(new String[]{username, password, siteId, appCode, prefersHubLogin.toString()});
    }

    @Override
    public boolean fillCredentials() {
        User user = mData.getActiveUser();
        // No stored user: return false so the activity adds its text watchers instead.
        if (user == null) {
            return false;
        }
        mActivity.setUsername(user.getUsername());
        mActivity.setPassword(user.getPassword());
        mActivity.setAppCode(user.getAppCode());
        // Set before login so that getPrefersHubLogin, read in login, reflects the saved
        // preference.
        mActivity.showHubLogin(user.getPrefersHubLogin());

        // Logs in at once with the stored credentials.
        login();
        return true;
    }

    @Override
    public void switchLogin() {
        mActivity.hideError();
        // The new state is the opposite of the app code field's current visibility.
        mActivity.showHubLogin(!mActivity.getPrefersHubLogin());
    }

}
