/*
 * Reports a successful RPC result to the server on a background thread and passes the server's
 * reply to a delegate on the main thread. doInBackground reads the system instance id and posts
 * the first RpcResponseSuccess argument through the HTTP helper. It then either parses the JSON
 * body into an ApiResponse or maps the status code to an exception. Every result is tagged with
 * the RPC id, so a delegate handling several sends can match replies to requests.
 */
package com.lorrozo.mobile.task.device;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiResponse;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.instanceid.IInstanceIdHelper;
import com.lorrozo.mobile.rpc.RpcResponseSuccess;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;

import okhttp3.Response;

public class SendRpcSuccess extends AsyncTask<RpcResponseSuccess, Void, AsyncTaskResult<ApiResponse>> {

    /**
     * onPostExecute calls this directly, so it has to be assigned before the task completes.
     */
    public IAsyncTaskResult delegate = null;

    private static final String TAG = "SendRpcSuccess";

    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final IInstanceIdHelper mInstanceIdHelper;
    private final Gson mGson;

    public SendRpcSuccess(IHttpHelper httpHelper, IData data, IInstanceIdHelper instanceIdHelper, Gson gson) {
        mHttpHelper = httpHelper;
        mData = data;
        mInstanceIdHelper = instanceIdHelper;
        mGson = gson;
    }

    @Override
    protected AsyncTaskResult<ApiResponse> doInBackground(RpcResponseSuccess... param) {
        try {
            String sysInstanceId = mInstanceIdHelper.getInstanceId();

            // Only the first argument is sent; any further arguments passed to execute are
            // ignored.
            Response response = mHttpHelper.sendRpcSuccess(sysInstanceId, param[0]);

            if (response.isSuccessful()) {
                String body = response.body().string();
                ApiResponse model = mGson.fromJson(body, ApiResponse.class);
                // For an RPC whose id is 42 the tag becomes 'SendRpcSuccess-42'.
                return new AsyncTaskResult<>(TAG + "-" + param[0].id, model);
            } else {
                ApiException exception;
                    // Only 401 is singled out here; 403 and every other failure status become the
                    // generic ApiException.
                    switch (response.code()) {
                        case 401:
                            exception = new ApiUnauthorizedException(response.message());
                            break;
                        default:
                            exception = new ApiException(response.message());
                            break;
                    }
                // Closed because the unread body would otherwise keep the connection open.
                response.close();
                return new AsyncTaskResult<>(TAG + "-" + param[0].id, exception);
            }
        } catch (Exception ex) {
            // Thrown failures carry the same per-RPC tag, so the delegate can still match them to
            // their request.
            return new AsyncTaskResult<>(TAG + "-" + param[0].id, ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ApiResponse> results) {
        delegate.onTaskResult(results);
    }
}
