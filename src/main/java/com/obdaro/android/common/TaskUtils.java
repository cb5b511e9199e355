package com.obdaro.android.common;

import android.os.AsyncTask;

public class TaskUtils {

    /**
     * Runs the task on the shared thread pool, so tasks run side by side instead of one after the
     * other on the serial executor.
     */
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
