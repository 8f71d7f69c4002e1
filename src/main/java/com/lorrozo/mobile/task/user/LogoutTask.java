/*
 * Deregisters the active user from this device's instance id on a background thread and ignores
 * the outcome. The user is captured in the constructor, and the task reports nothing back; errors
 * are only logged.
 */
package com.lorrozo.mobile.task.user;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.IHttpHelper;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "LogoutTask";

    private final IHttpHelper mHttpHelper;
    private final IData mData;
    private final Gson mGson;
    private final User mUser;

    public LogoutTask(IHttpHelper httpHelper, IData data, Gson gson) {
        mHttpHelper = httpHelper;
        mData = data;
        mGson = gson;
        // Read now: the caller removes the stored user while this task runs.
        mUser = data.getActiveUser();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String instanceId = mData.getInstanceId();
            // If no user was active, mUser is null and this call throws, which the catch only
            // logs.
            String userId = mUser.getId();

            // Send the deregister user request; the response isn't checked
            mHttpHelper.deregisterUser(instanceId, userId).close();
        } catch (Exception ex) {
            Log.e(TAG, "Error signing out user", ex);
        }

        return null;
    }
}
