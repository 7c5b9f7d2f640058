/*
 * Supplies one shared Executor that runs each submitted task on the Android main thread by posting
 * it to a Handler on the main looper. isUiThread tells callers whether they are already on that
 * thread.
 */
package com.cymedex.android.mobileplaymaker.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class ExecutorUtils {
    private static Handler mUiHandler = null;
    private static Executor mUiExecutor = null;

    public static final boolean isUiThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Synchronized so that racing first calls still create only one Handler and one Executor.
     * Tasks are always posted, so they run later even when the caller is already on the UI thread.
     */
    public static synchronized Executor getUiThreadExecutor() {
        if (mUiExecutor == null) {
            if (mUiHandler == null)
                mUiHandler = new Handler(Looper.getMainLooper());
            mUiExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    mUiHandler.post(command);
                }
            };
        }
        return mUiExecutor;
    }

}
