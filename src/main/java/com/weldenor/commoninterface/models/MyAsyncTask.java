/*
 * Base for background tasks that starts each task on AsyncTask's THREAD_POOL_EXECUTOR. If the
 * executor rejects the task, it logs the rejection through CrashlyticsLog and prompts the user to
 * send logs instead of letting the exception escape.
 */
package com.weldenor.commoninterface.models;

import android.os.AsyncTask;

import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "MyAsyncTask";

    public AsyncTask<Params, Progress, Result> executeTask(Params... aParams) {
        AsyncTask<Params, Progress, Result> task = null;
        try {
            CrashlyticsLog.d(TAG, getClass() + " execute " + Arrays.toString(aParams));
            task = executeOnExecutor(THREAD_POOL_EXECUTOR, aParams);
        } catch (RejectedExecutionException e) {
            // executor rejected the task; log it instead of crashing
            CrashlyticsLog.d(TAG, getClass() + " execution exception", e);
            CrashlyticsLog.logException(e);
            CrashlyticsLog.askUserToSendLogs();
        }
        // Null when the executor rejected the task, so callers must check before using the
        // returned handle.
        return task;
    }
}
