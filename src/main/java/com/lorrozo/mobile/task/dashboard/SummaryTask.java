/*
 * Runs the dashboard summary request on AsyncTask's background thread and hands the delegate an
 * AsyncTaskResult named "SummaryTask" on the UI thread. Every path yields one result: the parsed
 * DashboardSummaryInfo, an ApiException for an HTTP error status, or whatever exception the call
 * or parsing threw. delegate must be set before execute, since onPostExecute calls it without a
 * null check.
 */
package com.lorrozo.mobile.task.dashboard;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.http.api.DashboardSummaryInfo;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;

/**
 * Fetches the dashboard summary for the active user; params are instance id, jwt and the
 * include-hub flag as a string.
 */
public class SummaryTask extends AsyncTask<String, Void, AsyncTaskResult<DashboardSummaryInfo>> {

    public IAsyncTaskResult delegate = null;

    private static final String TAG = "SummaryTask";

    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final Gson mGson;

    public SummaryTask(IHttpHelper httpHelper, IData data) {
        mHttpHelper = httpHelper;
        mData = data;
        mGson = new Gson();
    }

    @Override
    protected AsyncTaskResult<DashboardSummaryInfo> doInBackground(String... param) {
        try {
            // Only what comes after now counts, such as the next shift; sent in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The 'Z' is literal text and is correct only because the zone is set to UTC above,
            // e.g. 14:05:09 local in UTC+2 is sent as ...T12:05:09Z.
            String afterDate = sdf.format(new Date());

            // param[2] is parsed as text: only "true", in any case, gives true, and anything else,
            // null included, gives false. Fewer than three params throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an error result.
            Response response = mHttpHelper.getDashboardSummary(param[0], param[1], Boolean.parseBoolean(param[2]), afterDate);

            if (response.isSuccessful()) {
                // OkHttp's string() reads the body and closes it, so only the error branch has to
                // close the response.
                DashboardSummaryInfo model = mGson.fromJson(response.body().string(), DashboardSummaryInfo.class);
                return new AsyncTaskResult<>(TAG, model);
            } else {
                ApiException exception;
                // 401 gets its own subtype so the delegate can tell an unauthorized call from
                // other failures; every other non-2xx code gives a plain ApiException.
                switch (response.code()) {
                    case 401:
                        exception = new ApiUnauthorizedException(response.message());
                        break;
                    default:
                        exception = new ApiException(response.message());
                        break;
                }
                // The error body is never read, so the response is closed here to release its
                // connection.
                response.close();
                return new AsyncTaskResult<>(TAG, exception);
            }
        } catch (Exception ex) {
            // Network, parsing and argument failures all land here and reach the delegate as the
            // result's error instead of ending the background thread.
            return new AsyncTaskResult<>(TAG, ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<DashboardSummaryInfo> results) {
        delegate.onTaskResult(results);
    }
}
