/*
 * Runs the location RPC. execute registers a listener, then answers at once if the helper already
 * has a location; otherwise the first onLocationChanged answers. The mDone flag lets only one
 * reply reach the delegate per task, and execute's error path, answer and cancel all set it. A
 * SecurityException from startListening becomes an RpcException that names the fine-location
 * permission.
 */
package com.lorrozo.mobile.rpc.task;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lorrozo.mobile.helper.location.ILocationHelper;
import com.lorrozo.mobile.rpc.IRpcTaskResult;
import com.lorrozo.mobile.rpc.RpcException;
import com.lorrozo.mobile.rpc.RpcTask;
import com.lorrozo.mobile.rpc.RpcTaskInput;
import com.lorrozo.mobile.rpc.RpcTaskOutput;

import java.util.HashMap;

/**
 * Answers the device's location (latitude, longitude, accuracy, provider and timestamp, as
 * WebClockInterface gives them), waiting for a first fix when there is none yet. An RpcTask,
 * since LocationHelper must start on the main thread.
 */
public class GetLocation extends RpcTask {

    private static final String TAG = "GetLocation";
    /**
     * Error code sent back in the RpcException when startListening throws SecurityException.
     */
    private static final int LOCATION_PERMISSION_MISSING = 403;

    private final ILocationHelper mLocationHelper;
    /**
     * Set once a result or error has gone out or the task was cancelled; answer checks it so the
     * delegate gets only one reply.
     */
    private boolean mDone;

    public GetLocation(IRpcTaskResult delegate, ILocationHelper locationHelper) {
        super(delegate);
        mLocationHelper = locationHelper;
    }

    @Override
    protected void execute(final RpcTaskInput rpcAsyncTaskInput) {
        try {
            // Listening starts before the current location is read, so a fix arriving in between
            // is still caught; whichever comes first answers, and mDone drops the other. Only
            // onLocationChanged answers; the other callbacks are left empty.
            mLocationHelper.startListening(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    answer(rpcAsyncTaskInput, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        } catch (SecurityException e) {
            HashMap<String, String> data = new HashMap<>();
            data.put("permission", Manifest.permission.ACCESS_FINE_LOCATION);
            // Set before replying, so answer drops any fix that still arrives after this error.
            mDone = true;
            mDelegate.onRpcResult(new RpcTaskOutput(rpcAsyncTaskInput,
                    new RpcException(rpcAsyncTaskInput, LOCATION_PERMISSION_MISSING, data, "location_permission_missing")));
            return;
        }

        // Null leaves the task waiting for the listener's first fix.
        Location location = mLocationHelper.getLocation();
        if (location != null) {
            answer(rpcAsyncTaskInput, location);
        }
    }

    private void answer(RpcTaskInput rpcAsyncTaskInput, Location location) {
        // Only the first fix is answered; later ones, or any after a cancel, are dropped.
        if (mDone) {
            return;
        }
        mDone = true;
        // Stops updates before replying, so no more callbacks arrive for this task.
        mLocationHelper.stopListening();

        HashMap<String, String> result = new HashMap<>();
        // Every value is sent as a string, e.g. a latitude of 40.5 becomes "40.5"; timestamp is
        // getTime(), milliseconds since the epoch.
        result.put("latitude", String.valueOf(location.getLatitude()));
        result.put("longitude", String.valueOf(location.getLongitude()));
        result.put("accuracy", String.valueOf(location.getAccuracy()));
        // String.valueOf turns a null provider into the text "null".
        result.put("provider", String.valueOf(location.getProvider()));
        result.put("timestamp", String.valueOf(location.getTime()));
        mDelegate.onRpcResult(new RpcTaskOutput(rpcAsyncTaskInput, result));
    }

    @Override
    protected boolean cancel(Boolean mayInterruptIfRunning) {
        // Setting mDone makes any fix that is still delivered do nothing; cancel returns true
        // unconditionally.
        mDone = true;
        mLocationHelper.stopListening();
        return true;
    }
}
