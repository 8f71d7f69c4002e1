/*
 * Signs a user in again in the background and, when that succeeds, rebuilds and stores the user's
 * record. doInBackground reads five strings: username, password, site id, app code and hub flag.
 * It logs in through the hub or site endpoint and works out manager status from the token's roles.
 * It then fetches user info and maps its ess and mobile flags into a UserInfo. Full success saves
 * the user, makes it active, stores the site id, clears the last connection time and returns the
 * constructor's bundle. Every failure path instead returns a result carrying an exception.
 * onPostExecute passes the result to delegate on the main thread.
 */
package com.lorrozo.mobile.task.user;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dto.EssHrInfo;
import com.lorrozo.mobile.data.dto.EssInfo;
import com.lorrozo.mobile.data.dto.EssProfileInfo;
import com.lorrozo.mobile.data.dto.EssScheduleInfo;
import com.lorrozo.mobile.data.dto.EssTimecardInfo;
import com.lorrozo.mobile.data.dto.EssTimeoffInfo;
import com.lorrozo.mobile.data.dto.EssWebclockInfo;
import com.lorrozo.mobile.data.dto.MobileInfo;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.data.dto.UserInfo;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiBadRequestException;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiExceptionResponse;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.http.api.ApiUserLoginResponse;
import com.lorrozo.mobile.helper.http.api.UserInfoResponse;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.util.Helpers;
import com.lorrozo.mobile.util.JWT;

import java.net.UnknownHostException;

import okhttp3.Response;

public class RenewTask extends AsyncTask<String, Void, AsyncTaskResult> {

    private static final String TAG = "LoginTask";
    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final Gson mGson;
    private final Context mContext;
    /**
     * Never read here; it is handed back untouched as the success payload, so the caller gets back
     * whatever it passed in.
     */
    private final Bundle mBundle;

    /**
     * Dereferenced in onPostExecute without a check, so it must be assigned before execute is
     * called.
     */
    public IAsyncTaskResult delegate = null;

    public RenewTask(IHttpHelper httpHelper, IData dataHelper, Gson gson, Bundle bundle, Context context) {
        mHttpHelper = httpHelper;
        mData = dataHelper;
        mGson = gson;
        mBundle = bundle;
        mContext = context;
    }

    @Override
    protected AsyncTaskResult doInBackground(String... loginData) {

        try {
            String instanceId = mData.getInstanceId();

            String username = loginData[0];
            String password = loginData[1];
            Integer siteId = Integer.parseInt(loginData[2]);
            String appCode = loginData[3];
            // parseBoolean yields true only for "true" in any letter case, so any other value,
            // including null, selects the site login.
            Boolean isHubInstance = Boolean.parseBoolean(loginData[4]);

            Response loginResponse;
            // Hub logins are keyed by app code, the others by site id; the unused value is
            // still kept on the saved user.
            if (isHubInstance) {
                loginResponse = mHttpHelper.hubLogin(instanceId, username, password, appCode);
            } else {
                loginResponse = mHttpHelper.login(instanceId, username, password, siteId);
            }
            if (!loginResponse.isSuccessful()) {

                int code = loginResponse.code();
                ApiException exception;

                // 401 and any unlisted status use the HTTP reason phrase; 400 and 403 parse the
                // error body as ApiExceptionResponse and pass on its code field.
                switch (code) {
                    case 401:
                        exception = new ApiUnauthorizedException(loginResponse.message());
                        break;
                    case 403:
                        ApiExceptionResponse forbiddenResponse = mGson.fromJson(loginResponse.body().string(), ApiExceptionResponse.class);
                        exception = new ApiForbiddenException(forbiddenResponse.code);
                        break;
                    case 400:
                        ApiExceptionResponse badRequestResponse = mGson.fromJson(loginResponse.body().string(), ApiExceptionResponse.class);
                        exception = new ApiBadRequestException(badRequestResponse.code);
                        break;
                    default:
                        exception = new ApiException(loginResponse.message());
                        break;
                }

                // The 401 and default branches never read the body, so the response is closed
                // explicitly before the error is returned.
                loginResponse.close();
                return new AsyncTaskResult<>(TAG, exception);
            } else {

                // string() consumes the body, so it is parsed once into the login response and
                // reused from there.
                ApiUserLoginResponse loginBody = mGson.fromJson(loginResponse.body().string(), ApiUserLoginResponse.class);
                String jwt = loginBody.jwt;
                // The login response's id is the user's id, sent with the JWT on the user-info call.
                String userId = loginBody.id;
                Boolean isManager = false;
                JsonObject decodedJwt = JWT.getDecodedJwtMap(jwt);
                if (decodedJwt.has("roles")) {
                    JsonArray roles = decodedJwt.get("roles").getAsJsonArray();
                    // Matching runs on the array's JSON text, so any role containing either word
                    // counts, e.g. ["ShiftManager"] gives true.
                    isManager = roles.toString().contains("SiteAdmin") || roles.toString().contains("Manager");
                } else {
                    // No roles in the token, fall back to the role info of the login response
                    isManager = loginBody.roleInfo.isManager;
                }

                // The JWT from the login just made authorizes this request; the hub flag is passed
                // along with it.
                Response userInfoResponse = mHttpHelper.getUserInfo(instanceId, userId, jwt, isHubInstance);
                if (!userInfoResponse.isSuccessful()) {

                    int code = userInfoResponse.code();
                    ApiException exception;

                    if (code == 401) {
                        exception = new ApiUnauthorizedException(userInfoResponse.message());
                    } else if (code == 403) {
                        // Unlike a 403 on login, this message comes from string resources rather
                        // than from the response body.
                        String errorMsg = mContext.getString(R.string.login_presenter_user_terminated);
                        exception = new ApiForbiddenException(errorMsg);
                    }
                    else {
                        exception = new ApiException(userInfoResponse.message());
                    }

                    userInfoResponse.close();
                    return new AsyncTaskResult<>(TAG, exception);

                } else {

                    String json = userInfoResponse.body().string();
                    UserInfoResponse userInfoBody = mGson.fromJson(json, UserInfoResponse.class);

                    // Non-hub users are refused unless the ess beta flag is set; hub users skip
                    // this check entirely.
                    if (!userInfoBody.info.ess.beta && !isHubInstance) {
                        ApiException exception = new ApiException("This app is not enabled for your company. Please speak to your supervisor.");
                        return new AsyncTaskResult<>(TAG, exception);
                    }

                    // Each feature block is copied into its own DTO; a missing schedule, timecard,
                    // timeoff or webclock block throws NullPointerException, which the generic
                    // catch returns.
                    boolean scheduleEnabled = userInfoBody.info.ess.schedule.enabled;
                    boolean scheduleAdvanced = userInfoBody.info.ess.schedule.advanced;
                    EssScheduleInfo scheduleInfo = new EssScheduleInfo(scheduleEnabled, scheduleAdvanced);

                    boolean timecardEnabled = userInfoBody.info.ess.timecard.enabled;
                    EssTimecardInfo timecardInfo = new EssTimecardInfo(timecardEnabled);

                    boolean timeoffEnabled = userInfoBody.info.ess.timeoff.enabled;
                    boolean timeoffBeta = userInfoBody.info.ess.timeoff.beta;
                    EssTimeoffInfo timeoffInfo = new EssTimeoffInfo(timeoffEnabled, timeoffBeta);

                    boolean webclockEnabled = userInfoBody.info.ess.webclock.enabled;
                    EssWebclockInfo webclockInfo = new EssWebclockInfo(webclockEnabled);

                    // Profile defaults to enabled when missing from the response
                    boolean profileEnabled = userInfoBody.info.ess.profile == null || userInfoBody.info.ess.profile.enabled;
                    EssProfileInfo profileInfo = new EssProfileInfo(profileEnabled);

                    // HR falls back to the login type when missing from the response
                    boolean hrEnabled = userInfoBody.info.ess.hr != null
                            ? userInfoBody.info.ess.hr.enabled : isHubInstance;
                    EssHrInfo hrInfo = new EssHrInfo(hrEnabled);

                    // The six feature blocks are grouped into EssInfo, while the mobile settings
                    // below go into a separate MobileInfo.
                    EssInfo essInfo = new EssInfo(scheduleInfo, timecardInfo, timeoffInfo, webclockInfo, profileInfo, hrInfo);

                    boolean mobileEnabled = userInfoBody.info.mobile.mobileEnabled;
                    boolean mobilePunchEnabled = userInfoBody.info.mobile.mobilePunchEnabled;
                    boolean geoDataEnabled = userInfoBody.info.mobile.geoDataEnabled;
                    boolean enforceGeoFence = userInfoBody.info.mobile.enforceGeoFence;
                    MobileInfo mobileInfo = new MobileInfo(mobileEnabled, mobilePunchEnabled, geoDataEnabled, enforceGeoFence);

                    UserInfo userInfo = new UserInfo(essInfo, mobileInfo);

                    // A site claim in the token overrides the argument, e.g. argument 12 with
                    // claim 40 stores 40; without the claim, 12 is kept.
                    JsonObject decodedJwtMap = JWT.getDecodedJwtMap(jwt);
                    if (decodedJwtMap.has("site")) {
                        siteId = decodedJwtMap.get("site").getAsInt();
                    }

                    // The password is stored on the user together with the fresh JWT and the
                    // resolved site id.
                    User authenticatedUser = new User(username, password, jwt, userId, isManager, siteId, appCode, isHubInstance, userInfo);
                    // These four writes happen only after both calls succeed, so a failed renewal
                    // leaves the stored user and site id as they were.
                    mData.save(authenticatedUser);
                    mData.setActiveUser(authenticatedUser);
                    mData.setSiteId(siteId);
                    mData.clearLastConnectionDateTime();

                    return new AsyncTaskResult<>(TAG, mBundle);
                }
            }

        } catch (UnknownHostException e) {

            // Networking Error
            if (!Helpers.isConnectedToNetwork(mContext)) {
                mData.setLastConnectionDateTimeToNowIfNecessary();
            }

            Log.e(TAG, "Error registering device sending token to server (network connection lost)", e);
            return new AsyncTaskResult<>(TAG, e);
        } catch (Exception e) {
            Log.e(TAG, "Error registering device sending token to server", e);
            return new AsyncTaskResult<>(TAG, e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult taskResult) {
        // Runs on the main thread, so the delegate may touch the UI directly.
        delegate.onTaskResult(taskResult);
    }
}
