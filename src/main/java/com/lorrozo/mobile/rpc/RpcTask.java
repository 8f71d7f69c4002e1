/*
 * Base for RPC tasks not built on AsyncTask; subclasses implement execute and report through
 * mDelegate.
 */
package com.lorrozo.mobile.rpc;

public abstract class RpcTask {
    protected final IRpcTaskResult mDelegate;

    public RpcTask(IRpcTaskResult delegate) {
        mDelegate = delegate;
    }

    protected abstract void execute(RpcTaskInput rpcAsyncTaskInput);

    /**
     * The default does nothing and returns true.
     */
    protected boolean cancel(Boolean mayInterruptIfRunning) {
        return true;
    }
}
