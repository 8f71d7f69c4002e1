/*
 * Signs a user in on a background thread and, if every step succeeds, stores that user as the
 * active one. doInBackground logs in through the hub or the regular endpoint and reads the JWT for
 * role and site claims. It then fetches the user's feature info and registers the user against
 * this device's instance id, and only after that builds and saves the User. Each HTTP failure ends
 * the run early with an exception mapped from its status code, and thrown errors are wrapped the
 * same way. The delegate receives the registration ApiResponse or the exception on the main
 * thread.
 */
package com.lorrozo.mobile.task.user;

import android.content.Context;
import android.os.AsyncTask;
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
import com.lorrozo.mobile.helper.http.api.ApiResponse;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.http.api.ApiUserLoginResponse;
import com.lorrozo.mobile.helper.http.api.UserInfoResponse;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.ui.featureselector.hr.HrFragment;
import com.lorrozo.mobile.util.JWT;

import java.util.Map;

import okhttp3.Response;

public class LoginTask extends AsyncTask<String, Void, AsyncTaskResult<ApiResponse>> {
    private static final String TAG = "LoginTask";

    /**
     * onPostExecute calls this directly, so it has to be assigned before the task completes.
     */
    public IAsyncTaskResult delegate = null;

    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final Gson mGson;
    private final Context mContext;

    public LoginTask(IHttpHelper httpHelper, IData data, Gson gson, Context context) {
        mHttpHelper = httpHelper;
        mData = data;
        mGson = gson;
        mContext = context;
    }

    @Override
    protected AsyncTaskResult<ApiResponse> doInBackground(String... param) {
        try {
            String instanceId = mData.getInstanceId();
            String username = param[0];
            String password = param[1];
            // The arguments are username, password, locator id as text or null, company, and the
            // hub flag as text. A non-numeric locator id throws, and the error is returned as the
            // result.
            Integer locatorId =null;
            if (param[2] != null) {
                locatorId = Integer.parseInt(param[2]);
            }
            String company = param[3];
            // parseBoolean gives true only for 'true' in any letter case; null or any other text
            // selects the regular login.
            Boolean hub =  Boolean.parseBoolean(param[4]);

            Response response;
            // Hub logins name the tenant by company, while regular logins use the numeric locator
            // id.
            if(hub == true){
                response = mHttpHelper.hubLogin(instanceId, username, password, company);
            } else {
                response = mHttpHelper.login(instanceId, username, password, locatorId);
            }
            ApiException exception;
            //If the response was not successful
            if (!response.isSuccessful()) {
                // Error handling.
                Log.w(TAG, "Bad login");
                // Build the exception
                switch (response.code()) {
                    // A 400 is read from the error body. The code 'user_multiple_sites_found'
                    // returns the site list from meta key 'data' inside an ApiException; any other
                    // code becomes an ApiBadRequestException.
                    case 400: // Bad request
                        ApiExceptionResponse ere = mGson.fromJson(response.body().string(), ApiExceptionResponse.class);
                        if(ere.code.equalsIgnoreCase("user_multiple_sites_found")){
                            Map<String, Object>[] locatorList = ere.meta.get("data");
                            String errorMessage = ere.code;
                            exception = new ApiException(errorMessage, locatorList);
                        }
                        else{
                            exception = new ApiBadRequestException(ere.code);
                        }
                        break;
                    case 401: // Unauthorized
                        exception = new ApiUnauthorizedException(response.message());
                        break;
                    // Here too the error code is taken from the body rather than the HTTP status
                    // message.
                    case 403: // Forbidden
                        ApiExceptionResponse apiEx = mGson.fromJson(response.body().string(), ApiExceptionResponse.class);
                        exception = new ApiForbiddenException(apiEx.code);
                        break;
                    default:
                        exception = new ApiException(response.message());
                        break;
                }

                if (exception != null) {
                    response.close();
                    return new AsyncTaskResult<>(TAG, exception);
                }
            }
            // If the response was successful.
            ApiUserLoginResponse model = mGson.fromJson(response.body().string(), ApiUserLoginResponse.class);

            // Create Temp User Data
            String token = model.jwt;
            // The login body supplies the JWT sent with the user-info request and the user id used
            // for both the info and registration requests.
            String id = model.id;

            //Get Base64 decoded map from JWT token
            JsonObject jwtMap = JWT.getDecodedJwtMap(token);
            Boolean isManager = false;

            // When the 'roles' claim exists, its JSON text is searched for 'SiteAdmin' or
            // 'Manager' as substrings, so ["Manager"] gives true and ["Employee"] false. Without
            // the claim, the login body's roleInfo flag decides.
            if (jwtMap.has("roles")) {
                JsonArray rolesArray = jwtMap.get("roles").getAsJsonArray();
                if ((rolesArray.toString().contains("SiteAdmin")) || (rolesArray.toString().contains("Manager"))) {
                    isManager = true;
                }
            } else{
                isManager = model.roleInfo.isManager;
            }

            // Request for the user's info.
            Response userInfoResponse = mHttpHelper.getUserInfo(instanceId, id, token, hub);

            //Handle unsuccessful response
            if (!userInfoResponse.isSuccessful()) {
                // Build the exception
                switch (userInfoResponse.code()) {
                    case 401: // Unauthorized
                        exception = new ApiUnauthorizedException(userInfoResponse.message());
                        break;
                    // Reported with the app's localized message instead of the server's status
                    // text.
                    case 403: // TERMINATION
                        String errorMsg = mContext.getString(R.string.login_presenter_user_terminated);
                        exception = new ApiForbiddenException(errorMsg);
                        break;
                    default:
                        exception = new ApiException(userInfoResponse.message());
                        break;
                }

                // Closing releases the unread body before the early return.
                userInfoResponse.close();
                return new AsyncTaskResult<>(TAG, exception);
            }

            // Parse the user info.
            String userInfoBody = userInfoResponse.body().string();
            // The nested info sections parsed here feed the feature objects built below.
            UserInfoResponse userInfo = mGson.fromJson(userInfoBody, UserInfoResponse.class);

            // At this point the login was successful.

            // Set up done. Ready to register
            Response registerResponse = mHttpHelper.registerUser(instanceId, id);

            //If the response was not successful
            if (!registerResponse.isSuccessful()) {
                // Build the exception
                switch (registerResponse.code()) {
                    // Registration failures carry the server's status message for every code; only
                    // the exception type differs.
                    case 401: // Unauthorized
                        exception = new ApiUnauthorizedException(registerResponse.message());
                        break;
                    case 403: // Forbidden
                        exception = new ApiForbiddenException(registerResponse.message());
                        break;
                    default:
                        exception = new ApiException(registerResponse.message());
                        break;
                }

                registerResponse.close();
                return new AsyncTaskResult<>(TAG, exception);
            }

            // Parse resonse results.
            String registerBody = registerResponse.body().string();
            // This registration reply is what the delegate finally receives on success.
            ApiResponse registerModel = mGson.fromJson(registerBody, ApiResponse.class);

            // Set up user info objects.
            EssScheduleInfo scheduleInfo = new EssScheduleInfo(
                    userInfo.info.ess.schedule.enabled,
                    userInfo.info.ess.schedule.advanced);
            EssTimecardInfo timecardInfo = new EssTimecardInfo(
                    userInfo.info.ess.timecard.enabled);
            EssTimeoffInfo timeoffInfo = new EssTimeoffInfo(
                    userInfo.info.ess.timeoff.enabled,
                    userInfo.info.ess.timeoff.beta);
            EssWebclockInfo webclockInfo = new EssWebclockInfo(
                    userInfo.info.ess.webclock.enabled);
            // A missing profile block counts as enabled.
            EssProfileInfo profileInfo = new EssProfileInfo(
                    userInfo.info.ess.profile == null || userInfo.info.ess.profile.enabled);
            EssHrInfo hrInfo;
            // A missing hr block falls back to the hub flag, so hub users get HR and other users
            // do not.
            if(userInfo.info.ess.hr != null){
                hrInfo = new EssHrInfo(userInfo.info.ess.hr.enabled);
            }
            else{
                hrInfo = new EssHrInfo(hub);
            }
            EssInfo essInfo = new EssInfo(
                    scheduleInfo,
                    timecardInfo,
                    timeoffInfo,
                    webclockInfo,
                    profileInfo,
                    hrInfo);

            MobileInfo mobileInfo = new MobileInfo(
                    userInfo.info.mobile.mobileEnabled,
                    userInfo.info.mobile.mobilePunchEnabled,
                    userInfo.info.mobile.geoDataEnabled,
                    userInfo.info.mobile.enforceGeoFence);

            // Bundles the ESS feature flags with the mobile settings so they are stored with the
            // user.
            UserInfo ui = new UserInfo(essInfo, mobileInfo);
            JsonObject locatorIdJwtMap = JWT.getDecodedJwtMap(token);
            // A 'site' claim in the JWT overrides the locator id passed in; for example, a null
            // argument becomes the token's site. Without the claim the argument is kept, even if
            // null.
            if (locatorIdJwtMap.has("site")) {
                locatorId = locatorIdJwtMap.get("site").getAsInt();
            }
            // Create the user & store it.
            User user = new User(
                    username,
                    password,
                    token,
                    id,
                    isManager,
                    locatorId,
                    company,
                    hub,
                    ui);

            // Save the data
            mData.save(user);
            // Nothing is written to storage until all three requests have succeeded, so a failed
            // login leaves this method's stored values unchanged.
            mData.setActiveUser(user);
            mData.setSiteId(locatorId);
            // Expires fifteen minutes from now
            long futureTimeInSeconds = (System.currentTimeMillis() / 1000L) + HrFragment.HR_EXPIRATION_THRESHOLD;
            // Stored as epoch seconds: the current time in milliseconds divided by 1000, plus
            // HrFragment.HR_EXPIRATION_THRESHOLD added as seconds.
            mData.setHrExpiration(futureTimeInSeconds);

            // Clear the last connection date time.
            mData.clearLastConnectionDateTime();

            // Return the results.
            return new AsyncTaskResult<>(TAG, registerModel);
        } catch (Exception ex) {
            // JWT decoding errors, parse errors and missing fields in a response all end here and
            // reach the delegate as the result.
            Log.e(TAG, "Error registering device sending token to server", ex);
            return new AsyncTaskResult<>(TAG, ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ApiResponse> results) {
        delegate.onTaskResult(results);
    }
}
