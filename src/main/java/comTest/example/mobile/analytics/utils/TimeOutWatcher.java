package comTest.example.mobile.analytics.utils;

import android.os.Handler;
import android.os.Looper;

import comTest.example.mobile.analytics.interfaces.ITimeOut;

/**
 * Posts a one-shot timeout to the main looper and calls the listener unless it is stopped first.
 */
public class TimeOutWatcher
{
    private ITimeOut mTimeOutHandler = null;
    private Handler mHandler = null;

    private Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //timer went off before being stopped, notify the listener
            if(mTimeOutHandler != null) mTimeOutHandler.TimeOutOccurred();

            //and be sure to remove the callback when complete
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    };

    public void setTimeOutListener(ITimeOut listener)
    {
    	mTimeOutHandler = listener;
    }

    public void startTimeOutWatch(long timeOutMilliseconds)
    {
        // A new main-looper Handler is made on each start. mHandler stays null until the first
        // start, so stop must follow a start.
        mHandler = new Handler(Looper.getMainLooper());
    	mHandler.postDelayed(mTimeoutRunnable, timeOutMilliseconds);
    }

    public void stopTimeOutWatch()
    {
    	mHandler.removeCallbacks(mTimeoutRunnable);
    }
}
