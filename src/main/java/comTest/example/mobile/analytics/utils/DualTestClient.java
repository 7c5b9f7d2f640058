/*
 * Runs a two-stage network check from an Android device: a UDP test first and, once it reports
 * completion, a Socket.IO test, both with the same packet count, size and delay. The client
 * registers itself as the listener of both testers. It stamps each finished result with an end
 * time and relays progress, connection and error callbacks to optional UI listeners, posting
 * results and errors to the main thread. After the Socket.IO result arrives it sends both results
 * as events and records in default shared preferences that the test has run, which needsToRunTest
 * consults before every run.
 */
package comTest.example.mobile.analytics.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import comTest.example.mobile.analytics.http.Event;
import comTest.example.mobile.analytics.http.WebServiceCaller;
import comTest.example.mobile.analytics.interfaces.ISocketIOTesterListener;
import comTest.example.mobile.analytics.interfaces.IUDPTesterListener;
import comTest.example.mobile.analytics.models.TestResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DualTestClient implements IUDPTesterListener, ISocketIOTesterListener {

    /**
     * The prefix is the same literal as Globals.SEARCHABLE, so log lines from this class share a
     * searchable tag.
     */
    private final String TAG = "ma_log_" + DualTestClient.class.getSimpleName();
    private Context mContext;
    private PhoneInfo mPhoneInfo;
    /**
     * Defaults used by the no-argument runDualTest; the three-argument overload overwrites all
     * three before the UDP test starts.
     */
    private int mPacketSize = 1000; // packet size (byte)
	private int mNumPackets = 10 ; // packet number
	private int mPacketDelay = 1000; //delay time (ms)

    /**
     * Port actually passed to SocketIOTester; the four-argument constructor replaces it when a run
     * is allowed.
     */
    private int mTargetSocketIOServerPort = 9011;

    private int mTargetSocketIOServerDevPort = 9011;
    private int mTargetQASocketIOServerPort = 9012;
    private int mTargetPrdSocketIOServerPort = 9013;

	/**
	 * Port actually passed to UDPTester; the four-argument constructor replaces it when a run is
	 * allowed.
	 */
	private int mTargetUDPServerPort = 15001;
    private int mTargetUDPServerDevPort = 15001;
    private int mTargetUDPServerQaPort = 15002;
    private int mTargetUDPServerPrdPort = 15003;


	/**
	 * Static, so the four-argument constructor's serverIP changes the address used by every
	 * instance, not just the one being built.
	 */
	public static String mTargetServerIP = "http://www.nextgen.stage.example";
    public static String mTargetServerProdIP =  "http://www.nextgenlx.example";

	private ProgressDialog progressDialog;
    /**
     * Progress text is written into progressDialog only while this is true and the dialog is
     * non-null.
     */
    private boolean mShowBusyDialog = false;
    /**
     * When true, onUDPTestCompleted chains into the Socket.IO test instead of reporting straight
     * away.
     */
    private boolean mRunBothTests;
    private boolean mSocketTestCompleted = false;
    private boolean mUDPTestCompleted = false;
    /**
     * Guards runSocketIOTest so a repeated UDP completion callback cannot start a second Socket.IO
     * tester in the same run.
     */
    private boolean mSocketTestStarted = false;

	private SocketIOTester mSocketIOTester;
	private UDPTester mUDPTester;
	/**
	 * Month/day/year pattern used only to parse the cutoff in needsToRunTest.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * While true, needsToRunTest ignores both the stored already-ran flag and the date cutoff,
     * leaving only the internet check able to stop a run; being static, it applies to every
     * instance.
     */
    public static boolean overrideAlreadyRanTest = true;

    /**
     * Kept until allTestingComplete, which reads both results, so both must be set before it runs.
     */
    private TestResult mSocketIoTestResult;
    private TestResult mUdpTestResult;

	/**
	 * The client passes these self references as the listener when starting each tester, so tester
	 * callbacks come back into this class.
	 */
	private IUDPTesterListener mThisAsUDPTestListener = this;
	private ISocketIOTesterListener mThisAsSocketIOTestListener = this;

    //This is the UI Responsible for showing test results, which is external of this test Client
    private ISocketIOTesterListener mTestUISocketIOListener;
    private IUDPTesterListener mTestUIUDPListener;
    /**
     * Loaded lazily by needsToRunTest; allTestingComplete writes through it, so needsToRunTest
     * must have run at least once first, which each constructor does.
     */
    private SharedPreferences mPreferences;

    //Address of a test server on the local network
    private String mLocalMachineIPForTesting = "http://10.20.0.222";


	/**
	 * PhoneInfo is fetched only when needsToRunTest allows a run, otherwise mPhoneInfo stays null;
	 * the default ports and server address are kept either way.
	 */
	public DualTestClient(Context context) {
        mContext = context;
        if (needsToRunTest()) {
            setLogLevel(context);
            Log.v(TAG, "Creating DualClientTester with Context: " + context + " SocketIOPort: "
                    + String.valueOf(mTargetSocketIOServerPort) + " UDPPort: " + String.valueOf(mTargetUDPServerPort) + " ServerIP: " + mTargetServerIP);

            mPhoneInfo = PhoneInfo.getInstance(mContext);
        }
	}

	/**
	 * The given ports and address are applied only when needsToRunTest passes; otherwise the
	 * defaults remain.
	 */
	public DualTestClient(Context context, int socketIOServerPort, int udpServerPort, String serverIP) {
        mContext = context;
        Log.v(TAG, "*****************FRESH START*********************");
        if (needsToRunTest()) {
            setLogLevel(context);

            Log.v(TAG, "Creating DualClientTester with Context: " + context + " SocketIOPort: "
                    + String.valueOf(socketIOServerPort) + " UDPPort: " + String.valueOf(udpServerPort) + " ServerIP: " + serverIP);

            mContext = context;
            mTargetSocketIOServerPort = socketIOServerPort;
            mTargetUDPServerPort = udpServerPort;
            mTargetServerIP = serverIP;
            mPhoneInfo = PhoneInfo.getInstance(mContext);
        }
	}

    private void setLogLevel(Context context) {}

	/**
	 * runDualTest starts the UDP test first, then waits for it's callback, then runs the Socket Test after the first test has completed
	 * @param packetSizeToSend - size of each packet sent to the server
     * @param numPacketsToSend Number of packets to send
     * @param packetDelay number of milli seconds to wait between packets
	 */
    public void runDualTest(int packetSizeToSend, int numPacketsToSend, int packetDelay) {

        // Re-checked at call time because the stored flag, the cutoff and connectivity can all
        // change between construction and the start of a run.
        if (needsToRunTest()) {
            if (PhoneInfo.getInstance(mContext).getDeviceIp() == null) {
                Log.i(TAG, "Testing Skipped, device does not have a valid IP address");
            } else {

                try {
                    // A failure here is only logged; the test still starts.
                    System.runFinalization();
                } catch (Exception e) {
                    Log.i(TAG, "System.runFinalization failed: " + e.getMessage());
                }


                // Clearing the flags lets a new run start both testers again, even if a previous
                // run on this instance finished or failed.
                mRunBothTests = true;
                mUDPTestCompleted = false;
                mSocketTestCompleted = false;
                mSocketTestStarted = false;

                // Stored in fields because runSocketIOTest, started later from the UDP callback,
                // reuses the same values.
                mPacketSize = packetSizeToSend;
                mNumPackets = numPacketsToSend;
                mPacketDelay = packetDelay;
                runUDPTest();
            }
        }
    }

    /**
     * Same as the three-argument overload but keeps the current packet settings: 1000 bytes, 10
     * packets and 1000 ms unless an earlier call changed them.
     */
    public void runDualTest() {
        if (needsToRunTest()) {

            if (PhoneInfo.getInstance(mContext).getDeviceIp() == null) {
                Log.i(TAG, "Testing Skipped, device does not have a valid IP address");
            } else {

                try {
                    System.runFinalization();
                } catch (Exception e) {
                    Log.i(TAG, "System.runFinalization failed: " + e.getMessage());
                }

                mRunBothTests = true;
                mUDPTestCompleted = false;
                mSocketTestCompleted = false;
                mSocketTestStarted = false;

                runUDPTest();
            }
        }
    }

    /**
     * needsToRunTest
     * @return if the test needs to run: the current date is before a hard coded cutoff and the device hasn't already run the test
     * (unless overridden), and the device is connected to the internet
     */
    public boolean needsToRunTest() {
        boolean runTest = true;
        try {

            if (mPreferences == null) {
                mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            }

            // A missing key reads as false, so a device that has never stored the flag is allowed
            // to run.
            boolean prefAlreadyRanTest = mPreferences.getBoolean(Globals.SHARED_PREF_ALREADY_RAN_TEST, false);
            if (prefAlreadyRanTest) {
                runTest = false;
            }

            try {
                // Any moment after the parsed cutoff, taken at midnight in the default time zone,
                // disables the run unless the override is set.
                Date finalDate = sdf.parse("01/31/2014");

                if (new Date().after(finalDate)) {
                    //This is a hard cap on the test running past the above date
                    runTest = false;
                }
            } catch(ParseException e) {
                // A parse failure is treated the same as being past the cutoff.
                runTest = false;
                Log.i(TAG, "Exception parsing date: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.i(TAG, "Exception error: " + e.getMessage());
            // Returns false directly, so even overrideAlreadyRanTest cannot force a run after an
            // exception such as failing to load preferences.
            return false;
        }

        // Example: with the already-ran flag true and the date past the cutoff, runTest is false,
        // then the override sets it back to true, so only connectivity decides.
        if (overrideAlreadyRanTest) {
            runTest = true;
        }

        //Don't run the test without current internet connectivity
        if (runTest && !PhoneInfo.getInstance(mContext).getIsConnectedToInternet()) {
            Log.e(TAG, "Cannot run test, no current Internet Connect was available");
            runTest = false;
        }

        return runTest;
    }


	//SocketIO Delegate Method
	@Override
	public void onSocketIOTestCompleted(TestResult socketIOTestResults) {
		Log.v(TAG, "Socket IO Test Complete");

        // Stamps the end time as month.day.year with a 12-hour clock, milliseconds, AM/PM marker
        // and zone; a formatting failure only skips the stamp.
        try {
            Date dNow = new Date( );
            SimpleDateFormat ft =
                    new SimpleDateFormat ("MM.dd.yyyy hh:mm:ss:SSS a zzz");
            socketIOTestResults.setEndTimestampOfTest(ft.format(dNow));
        } catch (Exception e){
            Log.i(TAG, "Exception formatting timestamp for test completed");
        }

        // Marks the Socket.IO stage done so runSocketIOTest will not start it again in this run.
        mSocketTestCompleted = true;


        //The below runnable is to guarantee the code runs on the UI Thread
        if (mTestUISocketIOListener != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new UIListenerRunnable(socketIOTestResults, false));
        }

        // Stored before allTestingComplete, which reads this result and the UDP result saved
        // earlier in onUDPTestCompleted; in a dual run this callback is what triggers reporting.
        mSocketIoTestResult = socketIOTestResults;

        allTestingComplete();
	}

    /**
     * Carries one result to the main thread; mWasUDP picks the UDP or Socket.IO UI listener, which
     * is re-checked for null when it runs since the listeners can be replaced after posting.
     */
    private class UIListenerRunnable implements Runnable {
        private TestResult mTestResult;
        private boolean mWasUDP;
        public UIListenerRunnable(TestResult testResult, boolean wasUDP) {
            mTestResult = testResult;
            mWasUDP = wasUDP;
        }

        @Override
        public void run() {
            if (mWasUDP) {
                if (mTestUIUDPListener != null) {
                    mTestUIUDPListener.onUDPTestCompleted(mTestResult);
                }
            } else {
                if (mTestUISocketIOListener != null) {
                    mTestUISocketIOListener.onSocketIOTestCompleted(mTestResult);
                }
            }
        }
    }

    /**
     * Same as UIListenerRunnable but delivers an error message to the matching UI listener's error
     * callback.
     */
    private class UIErrorListenerRunnable implements Runnable {
        private String mError;
        private boolean mWasUDP;
        public UIErrorListenerRunnable(String error, boolean wasUDP) {
            mError = error;
            mWasUDP = wasUDP;
        }

        @Override
        public void run() {
            if (mWasUDP) {
                if (mTestUIUDPListener != null) {
                    mTestUIUDPListener.onUDPError(mError);
                }
            } else {
                if (mTestUISocketIOListener != null) {
                    mTestUISocketIOListener.onSocketIOError(mError);
                }
            }
        }
    }

	//SocketIO Delegate Method
	@Override
	public void onSocketIOStatusUpdate(int result) {
		// Progress is forwarded on the calling thread, unlike results and errors, which are posted
		// to the main looper.
		Log.v(TAG, "Percentage Update: " + String.valueOf(result));
		if (mShowBusyDialog) {
			if (progressDialog != null) {
				progressDialog.setMessage(String.valueOf(result) + "%");
			}
		}
        if (mTestUISocketIOListener != null) {
            mTestUISocketIOListener.onSocketIOStatusUpdate(result);
        }
	}

    @Override
    public void onSocketIOError(String error) {
        Log.i(TAG, "Socket IO Error: " + error);
        // An error counts as completion so runSocketIOTest will not restart the test, but
        // allTestingComplete is not called, so nothing is sent or recorded as run.
        mSocketTestCompleted = true;
        if (mTestUISocketIOListener != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new UIErrorListenerRunnable(error, false));
        }
    }

    @Override
    public void onSocketIODisconnected() {
        // Connection state changes are forwarded directly on the calling thread.
        Log.v(TAG, "Socket IO Disconnected");
        if (mTestUISocketIOListener != null) {
            mTestUISocketIOListener.onSocketIODisconnected();
        }
    }

    @Override
    public void onSocketIOConnected() {
        Log.v(TAG, "Socket IO Connected");
        if (mTestUISocketIOListener != null) {
            mTestUISocketIOListener.onSocketIOConnected();
        }
    }


    //UDP Delegate Method
	@Override
	public void onUDPTestCompleted(TestResult udpTestResults) {
		Log.v(TAG, "UDP Test Complete");

        try {
            Date dNow = new Date( );
            SimpleDateFormat ft =
                    new SimpleDateFormat ("MM.dd.yyyy hh:mm:ss:SSS a zzz");

            // Uses the same end-time pattern as the Socket.IO callback; a formatting failure only
            // skips the stamp.
            udpTestResults.setEndTimestampOfTest(ft.format(dNow));
        } catch (Exception e){
            Log.i(TAG, "Exception formatting timestamp for test completed");
        }

        if (mTestUIUDPListener != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new UIListenerRunnable(udpTestResults, true));
        } else {
            Log.v(TAG, "UDP ListenerForResult UI was Null");
        }

        // Stored before runSocketIOTest or allTestingComplete is called, since allTestingComplete
        // reads it.
        mUdpTestResult = udpTestResults;
		mUDPTestCompleted = true;

		if (mRunBothTests) {
			runSocketIOTest();
		} else {
			allTestingComplete();
		}
	}

	@Override
	public void onUDPStatusUpdate(int percentageCompleted) {
		Log.v(TAG, "Percentage Update: " + String.valueOf(percentageCompleted));
		if (mShowBusyDialog) {
			if (progressDialog != null) {
				progressDialog.setMessage(String.valueOf(percentageCompleted) + "%");
			}
		}

        if (mTestUIUDPListener != null) {
            mTestUIUDPListener.onUDPStatusUpdate(percentageCompleted);
        }
	}

    @Override
    public void onUDPError(String errorOccurred) {
        // Unlike onSocketIOError, this sets no completion flag and does not start the Socket.IO
        // test, so a dual run stops at the UDP stage.
        Log.i(TAG, "UDP Error occurred: " + errorOccurred);
        if (mTestUIUDPListener != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new UIErrorListenerRunnable(errorOccurred, true));
        }
    }

    @Override //not used by this client
    public void onTestingComplete() {}

    /**
     * Either tester may still be null if its stage has not been created yet.
     */
    public void cancel() {
        if (mUDPTester != null) {
            mUDPTester.cancelTest();
        }

        if (mSocketIOTester != null) {
            mSocketIOTester.cancelTest();
        }
    }

    /**
     * Either listener may be null; every forwarding path checks for null first.
     */
    public void setListenersForEngineersUI(IUDPTesterListener testUDPListener, ISocketIOTesterListener testSocketIOListener) {
        mTestUISocketIOListener = testSocketIOListener;
        mTestUIUDPListener = testUDPListener;
    }

	/**
	 * Runs the UDP Test.
	 */
	private void runUDPTest() {
        // Skips when the UDP stage of the current run is already done; runDualTest clears this
        // flag, and each run creates a new tester with the current port and address.
        if (!mUDPTestCompleted) {
            mUDPTester = new UDPTester(mContext, mTargetUDPServerPort, mTargetServerIP);
            try {
                // A failure to start is only logged, and the Socket.IO stage is not started from
                // here.
                mUDPTester.startTest(mNumPackets, mPacketSize, mPacketDelay, mThisAsUDPTestListener);
            } catch (Exception e) {
                Log.i(TAG, "Error Delay Posting the start of UDP Tester. Error: " + e.getMessage());
            }
        }
	}

	/**
	 * Runs the Socket IO Test
	 */
	private void runSocketIOTest() {
        // Both flags must be false: completed covers a finished or failed test, started covers one
        // still in progress.
        if (!mSocketTestCompleted) {
		    //ONLY RUN THE TEST IF IT HASN'T ALREADY BEEN STARTED
            if (!mSocketTestStarted) {
                mSocketTestStarted = true;

                try {
                    // Creation and start share one try, so a failure of either is only logged and
                    // mSocketTestStarted stays true.
                    mSocketIOTester = new SocketIOTester(mContext,
                            mTargetSocketIOServerPort, mTargetServerIP);
                    mSocketIOTester.startTest(mNumPackets, mPacketSize, mPacketDelay, mThisAsSocketIOTestListener);
                } catch (Exception e) {
                    Log.i(TAG, "Exception occurred creating SocketIOTester. Error: " + e.getMessage());
                }

            }
        }
	}

    /**
     * Sends the Socket.IO result, then the UDP result, then commits the already-ran flag
     * synchronously and notifies the UDP UI listener; all of it is in one try, so an exception
     * such as a null stored result skips every later step, including writing the flag.
     */
    private void allTestingComplete() {
        try {
            Log.v(TAG, "All Testing Completed");

            Log.v(TAG, "Sending Event to ColumnNames: EventId: " + Globals.SOCKET_IO_EVENT + " Value: " + mSocketIoTestResult.getHashMapForSoapCall());
            sendTestResultToServer(Globals.SOCKET_IO_EVENT, mSocketIoTestResult.getHashMapForSoapCall());

            Log.v(TAG, "Sending Event to ColumnNames: EventId: " + Globals.UDP_EVENT + " Value: " + mUdpTestResult.getHashMapForSoapCall());
            sendTestResultToServer(Globals.UDP_EVENT, mUdpTestResult.getHashMapForSoapCall());

            //Set the flag in SharedPrefences that this test has already been run once, so it doesn't need to be run again.
            SharedPreferences.Editor mEditor = mPreferences.edit();
            mEditor.putBoolean(Globals.SHARED_PREF_ALREADY_RAN_TEST, true); /* sets shared preference to true */
            mEditor.commit(); /* Apply value synchronously */

            if (mTestUIUDPListener != null) {
                // Only the UDP UI listener is told, and on the calling thread rather than through
                // the main looper.
                mTestUIUDPListener.onTestingComplete();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * The event name is the fixed prefix plus eventId, so eventId "udp" gives
     * MobileNextGenTest2.udp.
     */
    private void sendTestResultToServer(String eventId, HashMap mapKeyValuePairs) {
        try {
            Event event = new Event();
            event.Name = "MobileNextGenTest2."+eventId;
            event.Source = "Android";
            event.Time = new Date();
            event.Data = mapKeyValuePairs;

            // A new WebServiceCaller is created per event; any exception while building or
            // starting it is only logged.
            WebServiceCaller wsc = new WebServiceCaller();
            wsc.execute(event);
        } catch (Exception e) {
            Log.i(TAG, "Exception Logging ColumnNames Event. Error: " + e.getMessage());
        }
    }
}
