/*
 * Runs JSON-RPC requests that arrive as scheduled jobs. onStartJob reads the request from the job
 * extras, loads a task class named by the request method from the task package by reflection,
 * builds it with the services its constructor asks for, and starts it. Each running task is kept
 * in runningJobs under its job parameters so onStopJob can cancel it. When a task reports through
 * onRpcResult, the entry is dropped, a success or error response is posted back, and the job is
 * finished. Replies to those postbacks come to onTaskResult and are only logged.
 */
package com.lorrozo.mobile.rpc;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.IHttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiResponse;
import com.lorrozo.mobile.helper.instanceid.FirebaseInstanceIdHelper;
import com.lorrozo.mobile.helper.instanceid.IInstanceIdHelper;
import com.lorrozo.mobile.helper.location.ILocationHelper;
import com.lorrozo.mobile.helper.location.LocationHelper;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.device.SendRpcError;
import com.lorrozo.mobile.task.device.SendRpcSuccess;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RpcJobService extends JobService implements IRpcTaskResult, IAsyncTaskResult {
    private final static String TAG = "RpcJobService";
    /**
     * Read and changed only inside blocks synchronized on the map itself.
     */
    private final SimpleArrayMap<JobParameters, Object> runningJobs = new SimpleArrayMap<>();
    IHttpHelper mHttpHelper;
    ILocationHelper mLocationHelper;
    Gson mGson;
    IData mData;
    IInstanceIdHelper mInstanceIdHelper;

    public RpcJobService() {
        super();
    }

    @Override
    public void onCreate() {
        // These helpers are created once per service and passed to every task whose constructor
        // asks for them, so onCreate must run before onStartJob.
        mHttpHelper = HttpHelper.getSharedInstance();
        mLocationHelper = new LocationHelper(getApplicationContext());
        mGson = new Gson();
        mData = KeyVal.getSharedInstance(getApplicationContext());
        mInstanceIdHelper = new FirebaseInstanceIdHelper();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The id, method and params come from the job's extras bundle.
        RpcRequest rpcRequest = new RpcRequest(params.getExtras());
        try {
            // The method name is used as a simple class name in the task package; an unknown name
            // throws ClassNotFoundException, which the catch below turns into an error response.
            Class clazz = Class.forName("com.lorrozo.mobile.rpc.task." + rpcRequest.method);
            // Only the first entry returned by getConstructors is inspected; its parameter types
            // decide which services are passed in.
            Class[] paramClasses = clazz.getConstructors()[0].getParameterTypes();
            List<Object> paramResults = new ArrayList<>();
            // Arguments follow the constructor's parameter order and match by exact type name. A
            // type outside the six listed adds no argument, so the count no longer matches and
            // newInstance throws.
            for (Class paramClass : paramClasses) {
                if (paramClass.getName().equals(IRpcTaskResult.class.getName())) {
                    paramResults.add(this);
                }
                if (paramClass.getName().equals(IHttpHelper.class.getName())) {
                    paramResults.add(this.mHttpHelper);
                }
                if (paramClass.getName().equals(IInstanceIdHelper.class.getName())) {
                    paramResults.add(this.mInstanceIdHelper);
                }
                if (paramClass.getName().equals(IData.class.getName())) {
                    paramResults.add(this.mData);
                }
                if (paramClass.getName().equals(Gson.class.getName())) {
                    paramResults.add(this.mGson);
                }
                if (paramClass.getName().equals(ILocationHelper.class.getName())) {
                    paramResults.add(this.mLocationHelper);
                }
            }
            RpcTaskInput rpcAsyncTaskInput = new RpcTaskInput(rpcRequest, params);
            // getDeclaredConstructor with the same parameter types returns that same constructor,
            // called here with the collected arguments.
            @SuppressWarnings("unchecked") Object task = clazz.getDeclaredConstructor(paramClasses).newInstance(paramResults.toArray(new Object[paramResults.size()]));
            // Registered before execution so that a stop or a result arriving later finds the
            // entry.
            synchronized (runningJobs) {
                runningJobs.put(params, task);
            }
            // A task that extends neither base fails the cast, and the catch reports it.
            if (task instanceof RpcAsyncTask) {
                ((RpcAsyncTask) task).execute(rpcAsyncTaskInput);
            } else {
                ((RpcTask) task).execute(rpcAsyncTaskInput);
            }
            // True tells the scheduler that work goes on after this returns; the job ends when
            // onRpcResult calls jobFinished.
            return true;
        } catch (Exception e) {
            // Clears the entry in case the failure came after registration, for example a failed
            // cast or execute call.
            synchronized (runningJobs) {
                runningJobs.remove(params);
            }
            // The failure goes back as an error response, and returning false tells the scheduler
            // no work is left for this job.
            sendResults(rpcRequest, new AsyncTaskResult<String>(TAG, e));
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (runningJobs) {
            // Removing the entry here means a later onRpcResult for the same job finds nothing to
            // remove.
            Object task = runningJobs.remove(params);
            if (task != null) {
                if (task instanceof RpcAsyncTask) {
                    ((RpcAsyncTask) task).cancel(true);
                } else {
                    ((RpcTask) task).cancel(true);
                }
                // True asks the scheduler to reschedule the job; false means no task was running,
                // for example because it had already finished.
                return true;
            }
            return false;
        }
    }

    @Override
    public void onRpcResult(RpcTaskOutput out) {
        // The output carries its input, so the job and the request are recovered without a
        // separate lookup.
        JobParameters params = out.getRpcAsyncTaskInput().getJobParameters();
        RpcRequest rpcRequest = out.getRpcAsyncTaskInput().getRpcRequest();
        AsyncTaskResult asyncTaskResult = out.getRpcAsyncTaskResult();
        synchronized (runningJobs) {
            runningJobs.remove(params);
        }
        sendResults(rpcRequest, asyncTaskResult);
        // False means the job is not rescheduled, whether the task succeeded or failed.
        jobFinished(params, false);
    }

    @Override
    public void onTaskResult(AsyncTaskResult asyncTaskResult) {
        // Receives the outcome of the SendRpcSuccess or SendRpcError postback; it only logs and
        // never retries.
        Exception e = asyncTaskResult.getError();
        if (e != null) {
            Log.e(TAG, e.toString());
        } else if (!((ApiResponse) asyncTaskResult.getResult()).ok) {
            Log.e(TAG, "Unsuccessful postback for " + asyncTaskResult.getName());
        } else {
            Log.d(TAG, "Successful postback for " + asyncTaskResult.getName());
        }
    }

    private void sendResults(RpcRequest rpcRequest, AsyncTaskResult asyncTaskResult) {
        if (rpcRequest.id == null) {
            return; // NOTIFICATION like push, no return necessary
        }
        Exception e = asyncTaskResult.getError();
        Boolean success = e == null;
        if (success) {
            // The result's name becomes the response id; for task output, RpcTaskOutput sets that
            // name to the request id.
            RpcResponseSuccess rpcResponseSuccess = new RpcResponseSuccess(asyncTaskResult.getName(), asyncTaskResult.getResult());
            SendRpcSuccess sendRpcSuccess = new SendRpcSuccess(mHttpHelper, mData, mInstanceIdHelper, mGson);
            sendRpcSuccess.delegate = this;
            sendRpcSuccess.execute(rpcResponseSuccess);
        } else {
            RpcResponseError rpcResponseError;
            // An RpcException brings its own id, code, message and data.
            if (e instanceof RpcException) {
                RpcException rpcException = (RpcException) e;
                rpcResponseError = new RpcResponseError(rpcException.getId(), rpcException.getCode(), e.getMessage(), rpcException.getData());
            } else {
                // Any other exception is sent with code -1 and message unhandled_exception, with
                // its stack trace, toString and message in the data map and the id taken from the
                // request.
                HashMap<String, String> errorData = new HashMap<>();
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                errorData.put("stackTrace", sw.toString());
                errorData.put("error", e.toString());
                errorData.put("message", e.getMessage());
                rpcResponseError = new RpcResponseError(rpcRequest.id, -1, "unhandled_exception", errorData);
            }
            SendRpcError sendRpcError = new SendRpcError(mHttpHelper, mData, mInstanceIdHelper, mGson);
            sendRpcError.delegate = this;
            sendRpcError.execute(rpcResponseError);
        }
    }

}
