/*
 * Closes a dialog fragment after a time limit and shows a replacement. onResume schedules a
 * runnable after mTimeoutMs and onPause cancels it, so the countdown restarts from zero on every
 * resume. If it fires while the fragment is still added, the result of the subclass's
 * getTimoutFragment() is shown under getTimeoutTag() when it is not null. This fragment is then
 * dismissed allowing state loss, which skips the one-second delay of dismiss().
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public abstract class TimoutDialogFragment extends NotBlinkingDialogFragment {
    
    protected static final String TAG = TimoutDialogFragment.class.getSimpleName();
    
    private Handler mHandler = new Handler();
    protected abstract DialogFragment getTimoutFragment();
    protected abstract String getTimeoutTag();
    private long mTimeoutMs;
    
    protected TimoutDialogFragment(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    private final Runnable DISMISS_AFTER_TIMEOUT = new Runnable() {
        
        @Override
        public void run() {
            Log.d(TAG, "Too much time to get location! Return.");
            if (isAdded()) {
                DialogFragment timoutFragment = getTimoutFragment();
                if (timoutFragment != null) {
                    timoutFragment.show(getActivity().getSupportFragmentManager(), getTimeoutTag());
                }
                dismissAllowingStateLoss();
            }
        }
    };

    @Override
    public void onResume() {
        mHandler.postDelayed(DISMISS_AFTER_TIMEOUT, mTimeoutMs);
        super.onResume();
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(DISMISS_AFTER_TIMEOUT);
        super.onPause();
    }
}
