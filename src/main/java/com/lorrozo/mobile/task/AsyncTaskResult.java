package com.lorrozo.mobile.task;

/**
 * A task's named outcome: either its result or the error that ended it.
 */
public class AsyncTaskResult<T> {
    private final String mName;
    /**
     * Exactly one of result and error is set; check getError() first, since a result may itself be
     * null.
     */
    private T mResult;
    private Exception mError;

    public AsyncTaskResult(String name, T result) {
        mName = name;
        mResult = result;
    }

    public AsyncTaskResult(String name, Exception error) {
        mName = name;
        mError = error;
    }

    public String getName() {
        return mName;
    }

    public T getResult() {
        return mResult;
    }

    public Exception getError() {
        return mError;
    }
}
