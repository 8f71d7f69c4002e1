/*
 * Gets an access token for this device on a background thread and hands it to a delegate on the
 * main thread. If the stored instance id equals the one the system reports now, a token is built
 * locally. Otherwise the device is registered over HTTP, the JSON reply is parsed, and its access
 * token is stored as the new instance id. Failure statuses are mapped to exception types, and
 * thrown errors are wrapped, so every outcome reaches the delegate as an AsyncTaskResult tagged
 * 'RegisterTask'.
 */
package com.lorrozo.mobile.task.device;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiAuthorizedResponse;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.instanceid.IInstanceIdHelper;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;

import okhttp3.Response;

public class RegisterTask extends AsyncTask<Void, Void, AsyncTaskResult<ApiAuthorizedResponse>> {

    /**
     * onPostExecute calls this directly, so it has to be assigned before the task completes.
     */
    public IAsyncTaskResult delegate = null;

    /**
     * Attached to every result so the delegate can tell which task produced it.
     */
    private static final String TAG = "RegisterTask";

    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final IInstanceIdHelper mInstanceIdHelper;
    private final Gson mGson;

    public RegisterTask(IHttpHelper httpHelper, IData data, IInstanceIdHelper instanceIdHelper, Gson gson) {
        mHttpHelper = httpHelper;
        mData = data;
        mInstanceIdHelper = instanceIdHelper;
        mGson = gson;
    }

    @Override
    protected AsyncTaskResult<ApiAuthorizedResponse> doInBackground(Void... voids) {
        try {
            String instanceId = mData.getInstanceId();
            String sysInstanceId = mInstanceIdHelper.getInstanceId();

            // A matching stored id means no request is made: the stored id comes back as the
            // access token with token type 'internal_fake'. A null stored id, as before any
            // registration, always takes the network branch.
            if (instanceId != null && instanceId.equals(sysInstanceId)) {
                ApiAuthorizedResponse fake = new ApiAuthorizedResponse();
                fake.access_token = instanceId;
                fake.token_type = "internal_fake";
                return new AsyncTaskResult<>(TAG, fake);
            } else {
                Response response = mHttpHelper.registerDevice(sysInstanceId);

                if (response.isSuccessful()) {
                    // Reading the body consumes it; the JSON is then mapped onto
                    // ApiAuthorizedResponse.
                    String body = response.body().string();
                    ApiAuthorizedResponse model = mGson.fromJson(body, ApiAuthorizedResponse.class);

                    // The returned token replaces the stored instance id, so a later run skips the
                    // request only if that token equals the system id.
                    mData.setInstanceId(model.access_token);
                    return new AsyncTaskResult<>(TAG, model);
                } else {
                    ApiException exception;

                    // 401 and 403 get their own exception types so the delegate can tell them
                    // apart; any other status, e.g. 500, becomes a plain ApiException carrying the
                    // status message.
                    switch (response.code()) {
                        case 401:
                            exception = new ApiUnauthorizedException(response.message());
                            break;
                        case 403:
                            exception = new ApiForbiddenException(response.message());
                            break;
                        default:
                            exception = new ApiException(response.message());
                            break;
                    }

                    // The body is never read on this branch, so the response is closed here to
                    // release the connection.
                    response.close();
                    return new AsyncTaskResult<>(TAG, exception);
                }
            }
        } catch (Exception ex) {
            // Network, parsing and storage failures are returned as the result instead of being
            // thrown.
            return new AsyncTaskResult<>(TAG, ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ApiAuthorizedResponse> results) {
        delegate.onTaskResult(results);
    }
}
