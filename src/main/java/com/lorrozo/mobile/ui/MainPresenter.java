/*
 * Connects MainActivity to a RegisterTask and to the shared key-value store. registerDevice hides
 * any error, shows progress and runs the task with this presenter as delegate. onTaskResult hides
 * progress, then either reports success or shows the error. The constructor casts the view to
 * MainActivity to get the application context, so any other IMainActivity fails there.
 */
package com.lorrozo.mobile.ui;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.instanceid.FirebaseInstanceIdHelper;
import com.lorrozo.mobile.helper.instanceid.IInstanceIdHelper;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.device.RegisterTask;

import java.util.HashMap;

public class MainPresenter implements IMainPresenter, IAsyncTaskResult {

    private static final String TAG = "MainPresenter";
    private final IMainActivity mActivity;
    private final IData mData;
    private final IHttpHelper mHttp;
    private final IInstanceIdHelper mInstanceIdHelper;
    private final Gson mGson;

    MainPresenter(IMainActivity activity) {
        mActivity = activity;
        // The cast supplies the application context that the shared store needs.
        mData = KeyVal.getSharedInstance(((MainActivity) activity).getApplicationContext());
        mHttp = HttpHelper.getSharedInstance();
        mInstanceIdHelper = new FirebaseInstanceIdHelper();
        mGson = new Gson();
    }

    public User getActiveUser() {
        return mData.getActiveUser();
    }

    /**
     * Returns whatever map the store holds.
     */
    public HashMap<String, User> getUsers() { return mData.getUsers(); }

    @Override
    public void onTaskResult(AsyncTaskResult taskResult) {
        mActivity.hideProgress();

        Exception error = taskResult.getError();
        if (error == null) {
            mActivity.onDeviceRegister();
        }
        else {
            // Always passes a non-null string, so the activity's null fallback never fires from
            // here; a null message shows as "Unexpected error occurred: null".
            mActivity.showError("Unexpected error occurred: " + error.getMessage());
        }
    }

    public void registerDevice() {
        mActivity.hideError();
        mActivity.showProgress();

        RegisterTask registerTask = new RegisterTask(mHttp, mData, mInstanceIdHelper, mGson);
        // Set before execute, because the task hands its result to delegate when it finishes.
        registerTask.delegate = this;
        registerTask.execute();
    }
}
