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
    // One Handler for every start, so stop removes whatever an earlier start posted.
    private Handler mHandler = new Handler(Looper.getMainLooper());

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
    	mHandler.postDelayed(mTimeoutRunnable, timeOutMilliseconds);
    }

    public void stopTimeOutWatch()
    {
    	mHandler.removeCallbacks(mTimeoutRunnable);
    }
}
