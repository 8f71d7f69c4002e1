/*
 * Pairs a parsed request with the job parameters it came from, so a task's output can be traced
 * back to the job that must be finished.
 */
package com.lorrozo.mobile.rpc;

import android.app.job.JobParameters;

public class RpcTaskInput {

    private final JobParameters mJobParameters;
    private final RpcRequest mRpcRequest;

    public RpcTaskInput(RpcRequest rpcRequest, JobParameters jobParameters) {
        this.mRpcRequest = rpcRequest;
        this.mJobParameters = jobParameters;
    }

    public RpcRequest getRpcRequest() {
        return mRpcRequest;
    }

    public JobParameters getJobParameters() {
        return mJobParameters;
    }
}
