/*
 * Callback through which tasks hand their finished result back.
 */
package com.lorrozo.mobile.task;

public interface IAsyncTaskResult { void onTaskResult(AsyncTaskResult response); }
