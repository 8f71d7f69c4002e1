package com.lorrozo.mobile.ui.featureselector;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.user.LogoutTask;
import com.lorrozo.mobile.task.user.RenewTask;
import com.lorrozo.mobile.util.JWT;

/**
 * Decides where the feature selector goes from the stored active user, renewing the JWT in the
 * background when it is close to expiry.
 */
public class FeatureSelectorPresenter implements IFeatureSelectorPresenter, IAsyncTaskResult {

    private final IData mData;
    private final IFeatureSelectorView mView;
    private final IHttpHelper mHttpHelper;
    private final Gson mGson;

    private final Context mContext;

    /**
     * With 300 seconds, a token expiring within five minutes of now is renewed before the feature
     * view is shown.
     */
    private final long RENEWAL_THRESHOLD = 300;   //the threshold (in seconds) to automatically renew a JWT

    FeatureSelectorPresenter(IFeatureSelectorView view, Context context) {

        mData = KeyVal.getSharedInstance(context);
        mHttpHelper = HttpHelper.getSharedInstance();
        mGson = new Gson();

        this.mView = view;
        this.mContext = context;
    }

    @Override
    public User getActiveUser() {
        return mData.getActiveUser();
    }

    @Override
    public String getJwt() {
        // Returns an empty string rather than null when no user is stored.
        if (mData.getActiveUser() == null) {
            return "";
        }
        return mData.getActiveUser().getJwt();
    }

    @Override
    public Boolean getIsManager() {
        if (mData.getActiveUser() == null) {
            return false;
        }
        return mData.getActiveUser().getIsManager();
    }

    @Override
    public void navigate(Bundle bundle) {
        User user = getActiveUser();

        //no active user or no JWT: remove the instanceId and go home
        if (user == null || user.getJwt() == null || user.getJwt().isEmpty()) {
            mData.deleteInstanceId();
            mView.navigateToHome();
            return;
        }

        if (user.getInfo() == null || user.getInfo().getMobile() == null) {
            //no mobile info: remove the instanceId and the active user, then go home
            mData.deleteInstanceId();
            mData.deleteActiveUser();
            mView.navigateToHome();
        } else {
            // The JWT must carry a numeric "exp" claim in epoch seconds.
            Long exp = JWT.getDecodedJwtMap(user.getJwt()).get("exp").getAsLong();
            Long now = System.currentTimeMillis() / 1000L; //jwt time is in seconds, adjust for that
            // Example: exp 1000 and now 750 gives 1000 < 1050, so a renewal runs instead of
            // showing the view.
            if (exp < (now + RENEWAL_THRESHOLD)) {
                //auto-reload a fresh JWT
                RenewTask task = new RenewTask(mHttpHelper, mData, mGson, bundle, mContext);
                // Set before execute so the result reaches onTaskResult.
                task.delegate = this;
                task.execute(
                        user.getUsername(),
                        user.getPassword(),
                        user.getSite().toString(),
                        user.getAppCode(),
                        user.getPrefersHubLogin().toString()
                );
            } else {
                mView.showFeatureView(bundle);
            }
        }
    }

    @Override
    public void onTaskResult(AsyncTaskResult taskResult) {
        Exception e = taskResult.getError();
        if (e != null) {
            if (e instanceof ApiUnauthorizedException) {
                //the instanceId has come out of sync with the backend, so delete it locally
                Log.d("Renew Result", "The instanceId has come out of sync with the backend...");
                mData.deleteInstanceId();
                mData.deleteActiveUser();
                mView.navigateToHome();
            } else if (e instanceof ApiForbiddenException) {
                //the user no longer has mobile access
                Log.d("Renew Result", "User does not have access to mobile");
                mData.deleteInstanceId();
                mData.deleteActiveUser();
                mView.navigateToHome();
            } else {
                Log.d("Renew Result", e.toString());
                //Keep user logged in if the last connection was less than 10 days ago
                Integer days = mData.getDaysSinceLastConnection();

                // A user last connected 9 days ago stays logged in and the features are shown;
                // 10 or more days, or an unknown count, signs them out.
                if (days != null && days < 10) {
                    mView.showFeatureView(null);
                    return;
                }

                //otherwise (or if days is unknown) remove the instanceId and user data and navigate home
                mData.deleteInstanceId();
                mData.deleteActiveUser();
                mView.navigateToHome();
            }
        } else {
            // On success the task result is expected to be the Bundle passed in, which is then
            // shown.
            mView.reloadViews();

            Bundle bundle = (Bundle) taskResult.getResult();
            mView.showFeatureView(bundle);
        }
    }

    @Override
    public void signOut() {
        // The logout request runs asynchronously; local user data is removed without waiting for
        // it.
        LogoutTask logoutTask = new LogoutTask(mHttpHelper, mData, mGson);
        logoutTask.execute();

        // Removes the stored user record as well as the active-user reference.
        mData.delete(mData.getActiveUser());
        mData.deleteActiveUser();
        mView.navigateToHome();
    }
}
