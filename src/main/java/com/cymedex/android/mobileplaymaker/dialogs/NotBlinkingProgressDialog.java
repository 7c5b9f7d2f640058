/*
 * A ProgressDialog that stays visible for at least one second. show() records the time before
 * displaying, and dismiss() defers the real ProgressDialog.dismiss() through a Handler until that
 * second has passed, so a task that finishes quickly does not make it flicker.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class NotBlinkingProgressDialog extends ProgressDialog {
    private static final String TAG = NotBlinkingProgressDialog.class.getSimpleName();
    private static final long ONE_SECOND = 1000;
    private long mShowTime;
    private final Handler handler = new Handler();
    private final Runnable dismissDialogRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                NotBlinkingProgressDialog.super.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    
    public NotBlinkingProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        try {
            // Recorded before super.show(), so even a failed show leaves a time for dismiss() to
            // measure from; a RuntimeException from showing is printed and never reaches the
            // caller.
            mShowTime = System.currentTimeMillis();
            super.show();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void dismiss() {
        // If show() never ran, mShowTime is 0 and the elapsed time is the whole current epoch
        // time, so the dismissal is posted at once.
        long elapsedTime = System.currentTimeMillis() - mShowTime;
        long delayTime = ONE_SECOND - elapsedTime;
        if (delayTime < 0) {
            Log.d(TAG, "Elapsed time is " + elapsedTime + ", dismiss dialog immediately!");
            handler.post(dismissDialogRunnable);
        } else {
            Log.d(TAG, "Elapsed time is " + elapsedTime + ", dismiss dialog after " + delayTime + " ms!");
            handler.postDelayed(dismissDialogRunnable, delayTime);
        }
    }
}
