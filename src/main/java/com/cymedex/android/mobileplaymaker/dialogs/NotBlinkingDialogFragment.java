/*
 * Keeps a dialog fragment on screen for at least one second so it does not flash open and shut.
 * onCreate records the creation time, and dismiss() posts the real dismissal to a Handler, delayed
 * by whatever is left of that second. Only dismiss() is delayed; calling
 * dismissAllowingStateLoss() directly closes the dialog at once. Showing goes through
 * SafeShowDialogFragment.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class NotBlinkingDialogFragment extends SafeShowDialogFragment {
    private static final String TAG = NotBlinkingDialogFragment.class.getSimpleName();
    private static final long ONE_SECOND = 1000;
    private long mShowTime;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private final Handler handler = new Handler();
    private final Runnable dismissDialogRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Calls the superclass method rather than this class's dismiss(), so the delay is
                // not entered again; any Throwable is printed rather than thrown.
                NotBlinkingDialogFragment.super.dismissAllowingStateLoss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowTime = System.currentTimeMillis();
    }
    
    @Override
    public void dismiss() {
        long elapsedTime = System.currentTimeMillis() - mShowTime;
        // Example: dismiss at 300 ms after onCreate gives 1000 - 300 = 700 ms of delay; at 1200 ms
        // the value is -200, and the dismissal is posted at once.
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
