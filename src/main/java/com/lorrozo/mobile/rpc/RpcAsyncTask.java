/*
 * Base for RPC tasks that run on AsyncTask and hand their output to a delegate.
 */
package com.lorrozo.mobile.rpc;

import android.os.AsyncTask;

public abstract class RpcAsyncTask extends
        AsyncTask<RpcTaskInput, Void, RpcTaskOutput> {
    protected final IRpcTaskResult mDelegate;

    public RpcAsyncTask(IRpcTaskResult delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPostExecute(RpcTaskOutput rpcTaskOutput) {
        // Runs on the main thread after the background work ends; AsyncTask skips it when the task
        // was cancelled.
        mDelegate.onRpcResult(rpcTaskOutput);
    }
}
