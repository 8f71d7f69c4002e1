/*
 * Wraps a task's outcome, either a string-map result or an exception, together with the input it
 * came from. Both constructors name the AsyncTaskResult with the request id, and the job service
 * later uses that name as the success response's id.
 */
package com.lorrozo.mobile.rpc;

import com.lorrozo.mobile.task.AsyncTaskResult;

import java.util.HashMap;

public class RpcTaskOutput {
    private final RpcTaskInput mRpcTaskInput;
    private final AsyncTaskResult mAsyncTaskResult;

    public RpcTaskOutput(RpcTaskInput rpcTaskInput, HashMap<String, String> result) {
        mRpcTaskInput = rpcTaskInput;
        // Throws NullPointerException if the input or its request is null.
        mAsyncTaskResult = new AsyncTaskResult<>(rpcTaskInput.getRpcRequest().id, result);
    }

    public RpcTaskOutput(RpcTaskInput rpcTaskInput, Exception error) {
        mRpcTaskInput = rpcTaskInput;
        mAsyncTaskResult = new AsyncTaskResult<>(rpcTaskInput.getRpcRequest().id, error);
    }

    public RpcTaskInput getRpcAsyncTaskInput() {
        return mRpcTaskInput;
    }

    public AsyncTaskResult getRpcAsyncTaskResult() {
        return mAsyncTaskResult;
    }
}
