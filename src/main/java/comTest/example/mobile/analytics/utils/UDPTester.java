/*
 * Runs a UDP echo test. startTest builds one packet template: the 4-byte ECHO header, 16 zero
 * bytes, then random fill. It waits for the UDPClient listener and then sends packetCount packets.
 * With a positive delay a Timer task sends one every packetDelay ms; otherwise a thread sends them
 * back to back. Echoes arrive in onUDPMessageReceived, which parses id and timestamp, counts
 * duplicates, malformed packets and latency, and tracks the highest echoed id. The timer task
 * compares that id with the last sent id to choose between sending the next packet, resending, or
 * dropping after two resends. The timer task, the receive callback, TimeOutOccurred and
 * onErrorOccurred can each end the test through the synchronized createTestResultForListener,
 * which reports one TestResult per test; errors are also posted to the listener through a Handler
 * bound to the constructing thread.
 */
package comTest.example.mobile.analytics.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import comTest.example.mobile.analytics.interfaces.ITimeOut;
import comTest.example.mobile.analytics.interfaces.IUDPListener;
import comTest.example.mobile.analytics.interfaces.IUDPTesterListener;
import comTest.example.mobile.analytics.models.Message;
import comTest.example.mobile.analytics.models.TestResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class UDPTester implements IUDPListener, ITimeOut {
    private final String TAG = "ma_log_" + UDPTester.class.getSimpleName();
    private final String HEADER = "ECHO";
    private final int THIRTY_SECONDS = 30000;
    private final int TEN_SECONDS = 10000;
    /**
     * Echo timeout, started once the last new packet is sent: 10 s by default, raised to 30 s for
     * delays under 200 ms or for back-to-back sending, and reset to 10 s by resetValuesForNewTest.
     */
    private int PREFERRED_TIMEOUT = TEN_SECONDS;
    /**
     * Single packet template built by allocatePacket and handed to UDPClient for every send and
     * resend.
     */
    private ByteBuffer buffer;
    /**
     * Id of the last new packet; resetValuesForNewTest sets it to -1, so the first pre-incremented
     * send uses id 0 and a test of N packets uses ids 0 to N-1.
     */
    private int mPacketId = 0;
    private int mPacketSizeToSend = 1000;
    private int mNumberOfPacketsToSend = 10;
    private int mPacketDelay = 1000;
    /**
     * Volatile because the send thread and the timer thread read it while cancelTest sets it from
     * the caller's thread.
     */
    private volatile boolean mTestCanceled;
    /**
     * Set by the first createTestResultForListener of a test, so later completion paths report
     * nothing.
     */
    private boolean mTestCompleted;
    /**
     * Highest echoed id; the timer task reads it being equal to mLastSentId as "last packet
     * answered". Starting both at -1 makes the first tick send packet 0.
     */
    private int mLastReceivedId = -1;
    private int mLastSentId = -1;
    /**
     * Last id counted in the echo-that-needed-retry total, so each packet is counted once however
     * often it is resent.
     */
    private int mLastRetriedPacketId = -1;
    /**
     * Resends of the current packet; once it reaches 2 without an echo, the next tick drops the
     * packet.
     */
    private int mRetryCount = 0;
    private Timer mTimer;
    private TimerTask timerTask;
    private ArrayList<String> mTestErrors;
    private TestResult mTestResult;
    private ArrayList<Integer> mSentPacketIdsOrderList;
    private ArrayList<Integer> mReceivedPacketIdsOrderList;
    private IUDPListener mUDPListener;
    private IUDPTesterListener mUDPTesterListener;
    private UDPClient mUDPClient;
    private TimeOutWatcher mTimeOutWatcher;
    private Context mContext;
    private Handler mHandler;
    private int mTargetServerPort;

    public UDPTester(Context context, int targetPort, String serverUrl) {
        Log.v(TAG, "Creating UDPTester with Context: " + context + " Target SocketIO Port: " + targetPort + " Target Server Address: " + serverUrl);
        mContext = context;
        mTargetServerPort = targetPort;
        mUDPClient = new UDPClient(mContext, mTargetServerPort, cleanUrl(serverUrl));
        // The no-argument Handler binds to the Looper of the constructing thread, so results and
        // errors posted through it run there; that thread must have a Looper.
        mHandler = new Handler();
    }

    /**
     * These lazy getters let callbacks such as onErrorOccurred work even before startTest has
     * created fresh objects.
     */
    private TestResult getTestResult() {
        if (mTestResult == null) {
            mTestResult = new TestResult();
        }
        return mTestResult;
    }

    private ArrayList<String> getTestErrors() {
        if (mTestErrors == null) {
            mTestErrors = new ArrayList<String>();
        }
        return mTestErrors;
    }

    private ArrayList<Integer> getSentPacketIdsOrderList() {
        if (mSentPacketIdsOrderList == null) {
            mSentPacketIdsOrderList = new ArrayList<Integer>();
        }
        return mSentPacketIdsOrderList;
    }

    private ArrayList<Integer> getReceivedPacketIdsOrderList() {
        if (mReceivedPacketIdsOrderList == null) {
            mReceivedPacketIdsOrderList = new ArrayList<Integer>();
        }
        return mReceivedPacketIdsOrderList;
    }

    /**
     * Builds the timer task first because a TimerTask can be scheduled only once, so each test
     * needs a new one; then records size, delay and start time in the result.
     */
    private void startDelayedSendingOfPackets() {
        try {
            delayPacketTimer_Tick();
            Log.v(TAG, "UDPTester:::startTestLoop Runnable Thread::: start sending Packets");
            getTestResult().setPacketSizeUsed(mPacketSizeToSend);
            getTestResult().setDelayIntervalOfTest(mPacketDelay);
            Date dNow = new Date();
            SimpleDateFormat ft = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss:SSS a zzz");
            getTestResult().setStartTimestampOfTest(ft.format(dNow));
            getTestResult().setStartTimeInMilliseconds(dNow.getTime());
            // The timer runs the task at once and then every mPacketDelay ms; 10 packets at 1000
            // ms take about 10 s plus any retry ticks.
            if (mPacketDelay > 0) {
                if (mPacketDelay < 200) {
                    PREFERRED_TIMEOUT = THIRTY_SECONDS;
                }
                mTimer = new Timer();
                mTimer.schedule(timerTask, 0, mPacketDelay);
            } else {
                // A delay of zero or less sends back to back on a new thread with no resend or
                // drop logic, until the sent list holds mNumberOfPacketsToSend ids or the test is
                // canceled.
                PREFERRED_TIMEOUT = THIRTY_SECONDS;
                Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!mTestCanceled && getSentPacketIdsOrderList().size() != mNumberOfPacketsToSend) {
                            sendPacket();
                        }
                    }
                });
                sendThread.start();
            }
        } catch (Exception ex) {
            handleError("startDelayedSendingOfPackets", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Creates, but does not schedule, the per-tick task that makes the send, resend and drop
     * decisions.
     */
    private void delayPacketTimer_Tick() {
        timerTask = new TimerTask() {
            @Override
            public void run() {

                Log.v(TAG, "LastReceivedId: " + String.valueOf(mLastReceivedId) + ", LastSentId: " + String.valueOf(mLastSentId));

                if (mTestCanceled) {
                    // cancel() stops only this task's future runs; the Timer itself is cancelled
                    // in createTestResultForListener or cancelTest.
                    cancel();
                    Log.v(TAG, "Test Canceled without result Timer Canceled to Stop Test");
                } else {

                    // Drop traced: packet k is sent at tick t. Ticks t+1 and t+2 find no echo and
                    // resend it, raising mRetryCount to 2. Tick t+3 marks k as answered, counts a
                    // triple retry, and then sends k+1 in the same tick.
                    if ((mRetryCount > 1) && (mLastReceivedId != mLastSentId)) {
                        mLastReceivedId = mLastSentId;
                        mRetryCount = 0;
                        //increment number of lost (dropped) packets
                        int retryThree = getTestResult().getTripleRetryCount();
                        getTestResult().setTripleRetryCount(++retryThree);
                        Log.v(TAG, "&&&&Dropping&&&& Packet " + String.valueOf(mLastSentId));

                        // If the dropped packet was the last id, for example id 9 of 10, the test
                        // ends here with a result.
                        if (mLastReceivedId + 1 == mNumberOfPacketsToSend) {
                            cancel();
                            Log.v(TAG, "Test Canceled Creating Result Timer Canceled to Stop Test");
                            if (mTimeOutWatcher != null) {
                                mTimeOutWatcher.stopTimeOutWatch();
                            }
                            createTestResultForListener();
                            return;
                        }
                    } else if ((mLastReceivedId == mLastSentId) && (mLastReceivedId + 1 == mNumberOfPacketsToSend)) {
                        cancel();
                        Log.v(TAG, "Timer Canceled to Stop Test");
                        if (mTimeOutWatcher != null) {
                            mTimeOutWatcher.stopTimeOutWatch();
                        }
                        updateRetryValues();
                        createTestResultForListener();
                        return;
                    }

                    // Counts every transmission, first sends and resends alike, so a packet resent
                    // twice adds 3.
                    getTestResult().mActualNumSent++;

                    if (mLastReceivedId == mLastSentId) {//received
                        // updateRetryValues runs after sendPacket and records the retries of the
                        // packet just answered, not of the new one.
                        sendPacket();
                        //set retries only after sent success is confirmed
                        updateRetryValues();
                    } else {//did not receive - resend -retry
                        //re-send up to two times if we have not received, then drop the packet
                        mRetryCount++;
                        resendPacket();
                    }

                    // Once all N ids are sent and the latest is already echoed, ticking stops, and
                    // the report is left to onUDPMessageReceived or TimeOutOccurred.
                    if (getSentPacketIdsOrderList().size() == mNumberOfPacketsToSend) {
                        if (mLastReceivedId == mLastSentId) {
                            cancel();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onUDPMessageReceived(Message message) {
        try {
            // Empty messages are ignored before any counting.
            if (message.Length == 0) {
                return;
            }
            // mActualNumReceived counts every non-empty message, including duplicates, malformed
            // echoes and ones that fail parsing.
            Log.v(TAG, "Num of Packets Received: " + String.valueOf(++getTestResult().mActualNumReceived));
            // Read in big-endian order: bytes 0-3 are the header, 4-7 the int packet id, and 8-15
            // the long timestamp carried in the packet.
            ByteBuffer buffer = java.nio.ByteBuffer.wrap(message.Message);
            buffer.order(ByteOrder.BIG_ENDIAN);
            try {
                byte[] bHeader = new byte[4];
                buffer.get(bHeader, 0, bHeader.length);
                String sHeader = new String(bHeader);

                int packetId = buffer.getInt();
                //check for duplicate
                boolean duplicate = false;
                // Linear scan of accepted ids; duplicates are counted before the malformed check,
                // so a malformed repeat still raises the duplicate count.
                for (int alreadyHave : getReceivedPacketIdsOrderList()) {
                    if (alreadyHave == packetId) {
                        int duplicates = getTestResult().getDuplicatePacketReceivedCount();
                        duplicates++;
                        getTestResult().setDuplicatePacketReceivedCount(duplicates);
                        duplicate = true;
                    }
                }

                long packetTimeStamp = buffer.getLong();
                long receivedTimeStamp = message.Timestamp;
                //Latency in milliseconds
                long latencyInMilliseconds = (receivedTimeStamp - packetTimeStamp);

                // A malformed echo is recorded as an error and returns before its id, the highest
                // id or its latency is stored.
                if (doesPacketContainErrors(message.Length, sHeader)) {
                    Log.i(TAG, "Skipped adding packet to list because it contained errors");
                    String error = "Skipped adding packet to received because it was malformed";
                    getTestErrors().add(error);
                    return;
                }

                Log.v(TAG, "@@@@@added@@@@@ to received: " + String.valueOf(packetId));
                if (duplicate == false) {
                    getReceivedPacketIdsOrderList().add(packetId);
                } else {
                    Log.v(TAG, "*****DUPLICATE RECEIVE*****: " + String.valueOf(packetId));
                }

                // Only a higher id moves mLastReceivedId, so a late echo of an older packet cannot
                // make the timer task treat the newest one as answered.
                if (packetId > mLastReceivedId) {
                    mLastReceivedId = packetId;
                }

                // Latency is kept for duplicates as well as for first arrivals.
                getTestResult().getPacketLatencyList().add(latencyInMilliseconds);

            } catch (Exception ex) {
                String error = "Error walking ByteBuffer. Exception: " + ex.getMessage();
                handleError("onUDPMessageReceived", error);
            }

            // When all N distinct ids are in, the last packet's retries are recorded and the
            // result is built on the handler thread.
            if (getReceivedPacketIdsOrderList().size() == mNumberOfPacketsToSend) {
                Log.v(TAG, "All UDP Packets have returned, stop watch timer and create test result");
                if (mTimeOutWatcher != null) {
                    mTimeOutWatcher.stopTimeOutWatch();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateRetryValues();
                        createTestResultForListener();
                    }
                });
            }

        } catch (Exception ex) {
            String error = "Error: " + ex.getMessage();
            handleError("onUDPMessageReceived", error);
        }
    }

    @Override
    public void onErrorOccurred(String error) {
        getTestErrors().add(error);
        // Every client error is kept and flags the result, whether or not the test stops.
        getTestResult().setErrorOccurred(true);
        //if no packet has come back yet, stop the test and report what we have
        if (getReceivedPacketIdsOrderList().size() == 0) {
            handleError("onErrorOccurred from UDPClient on first packet so stop test", error);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    createTestResultForListener();
                }
            });
        } else {
            Log.i(TAG, "Tester received Error during a packet echo: " + error);
        }
    }

    @Override
    public void TimeOutOccurred() {
        Log.i(TAG, "Time Out Occurred waiting for packets, may have dropped packets or lost connection, so stop listening and create test result with what we have thus far");
        // Reports whatever has arrived so far; the guard in createTestResultForListener keeps this
        // from reporting a second time if another path already finished.
        getTestErrors().add("Time Out Occurred");
        getTestResult().setErrorOccurred(true);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateRetryValues();
                createTestResultForListener();
            }
        });
    }

    /**
     * New parameters replace the previous test's; the reset must follow so that ids, counters and
     * lists start fresh, and allocatePacket then uses the new packetSize.
     */
    public void startTest(int packetCount, int packetSize, int packetDelay, IUDPTesterListener listener) {
        try {
            mNumberOfPacketsToSend = packetCount;
            mPacketSizeToSend = packetSize;
            mPacketDelay = packetDelay;
            mTestCanceled = false;
            mTestCompleted = false;
            resetValuesForNewTest();

            // packetSize must be at least 20 bytes for the header and two longs; a smaller size
            // makes the puts throw, and the catch below reports it.
            allocatePacket();

            // A new watcher for each test; sendPacket starts it after the last new packet.
            mTimeOutWatcher = new TimeOutWatcher();
            mTimeOutWatcher.setTimeOutListener(this);

            mUDPListener = this;
            mUDPTesterListener = listener;

            if (mUDPClient != null) {
                mUDPClient.startListening(mUDPListener);
                // Polls six times at 100 ms intervals, about 600 ms in total, on the calling
                // thread. If the listener is still not ready, it reports the error and the result
                // without sending.
                int x = 0;
                while (true) {
                    if (mUDPClient.IsListenerThreadReady) {
                        Log.v(TAG, "Starting delay thread to wait One Second for UDP to start Listening before sending echos.");
                        startDelayedSendingOfPackets();
                        return;
                    } else {
                        Thread.sleep(100);
                        if (++x > 5) {
                            handleError("startTest", "UDP listener thread was not ready, so no packets were sent");
                            createTestResultForListener();
                            return;
                        }
                    }
                }
            } else {
                handleError("startTest", "UDPClient is null");
            }
        } catch (Exception ex) {
            String error = "Exception occurred: " + ex.getMessage();
            handleError("startTest", error);
        }
    }

    public void cancelTest() {
        try {
            Log.v(TAG, "Test was canceled");
            // The send loop sees this flag; the timer and the timeout watch stop here. No result is
            // created for a canceled test.
            mTestCanceled = true;
            if (mTimer != null) {
                mTimer.cancel();
            }
            if (mTimeOutWatcher != null) {
                mTimeOutWatcher.stopTimeOutWatch();
            }
            if (mUDPClient != null) {
                mUDPClient.stopListening();
            }
        } catch (Exception ex) {
            String error = "Error: " + ex.getMessage();
            handleError("cancelTest", error);
        }
    }

    /**
     * With a size of 1000, the template gets 4 header bytes, 16 zero bytes and 980 random bytes.
     */
    private void allocatePacket() {
        //Header String (the first 4 bytes) - "ECHO"
        this.buffer = ByteBuffer.allocate(mPacketSizeToSend);
        this.buffer.put(HEADER.getBytes());
        //8 zeroed bytes
        this.buffer.putLong(0);
        //8 more zeroed bytes
        this.buffer.putLong(0);
        //Fill the Rest with randomData
        byte[] barr = new byte[this.buffer.remaining()];
        java.util.Random r = new java.util.Random();
        r.nextBytes(barr);
        this.buffer.put(barr);
    }


    /**
     * The id goes into the sent list and mLastSentId; the Nth new send starts the timeout watch.
     */
    private void sendPacket() {
        mUDPClient.sendData(buffer, ++mPacketId);
        getSentPacketIdsOrderList().add(mPacketId);
        mLastSentId = mPacketId;
        if (getSentPacketIdsOrderList().size() == mNumberOfPacketsToSend) {
            Log.v(TAG, "Sent Packets: " + String.valueOf(getSentPacketIdsOrderList().size()) + " equals number to Send: " + String.valueOf(mNumberOfPacketsToSend) + " Starting TimeOut Watcher");
            mTimeOutWatcher.startTimeOutWatch(PREFERRED_TIMEOUT);
        }
    }

    /**
     * Resends through UDPClient.resendData without touching the sent list; only the first resend
     * of a given id raises the echo-that-needed-retry count.
     */
    private void resendPacket() {
        if (mLastRetriedPacketId != mLastSentId) {
            mLastRetriedPacketId = mLastSentId;
            //increment number of echoes that needed a retry in this Echo Test
            int numRetries = getTestResult().getEchoThatRequredRetryCount();
            getTestResult().setEchoThatRequredRetryCount(++numRetries);
        }
        mUDPClient.resendData();
    }

    /**
     * Turns mRetryCount into the single or double retry total and clears it; 0 adds nothing, and
     * drops are counted as triple retries in the timer task instead.
     */
    private void updateRetryValues() {
        //add retry value to results
        if (mRetryCount == 1) {
            int retryOne = getTestResult().getSingleRetryCount();
            getTestResult().setSingleRetryCount(++retryOne);
        } else if (mRetryCount == 2) {
            int retryTwo = getTestResult().getDoubleRetryCount();
            getTestResult().setDoubleRetryCount(++retryTwo);
        }
        mRetryCount = 0;
    }

    /**
     * Gives each test fresh lists and a new TestResult, so a result already handed to a listener
     * is not changed by the next test.
     */
    private void resetValuesForNewTest() {
        try {
            Log.v(TAG, "Reset UDPTester Values for new Test");
            mPacketId = -1;
            mLastReceivedId = -1;
            mLastSentId = -1;
            mLastRetriedPacketId = -1;
            mRetryCount = 0;
            PREFERRED_TIMEOUT = TEN_SECONDS;
            mSentPacketIdsOrderList = new ArrayList<Integer>();
            mReceivedPacketIdsOrderList = new ArrayList<Integer>();
            mTestErrors = new ArrayList<String>();
            mTestResult = new TestResult();
        } catch (Exception ex) {
            String error = "Error occurred while resetting values for new UDP Test. Error: " + ex.getMessage();
            //Log Error only
            Log.i(TAG, error);
        }
    }

    private String cleanUrl(String url){
        String cleanURL = url == null ? "" : url;
        try{
            //if url has http://... remove it and www.
            if (url.contains("http://")) {
                cleanURL = url.substring(7, url.length());
                Log.v(TAG, "Found http://. in address so remove it");
            }else if(url.contains("https://")){
                cleanURL = url.substring(8, url.length());
                Log.v(TAG, "Found https://. in address so remove it");
            }

            if(cleanURL.contains("www.")){
                cleanURL = cleanURL.substring(4, cleanURL.length());
                Log.v(TAG, "Found www. in address so remove it");
            }

        }catch(Exception ex){
            Log.i(TAG, "UDPTester URL Parsing failed: " + ex.getMessage());
        }
        return cleanURL;
    }

    private synchronized void createTestResultForListener() {
        try {
            // Several paths (last echo, drop of the last packet, timeout, early error) can reach
            // here, on the timer thread or the handler's. This flag, checked under the lock, makes
            // only the first one report.
            if (mTestCompleted != true) {
                mTestCompleted = true;
                Log.v(TAG, "UDPClient Stop Listening and createTestResultForListener");
                mUDPClient.stopListening();
                //stop the packet send timer and its thread if they are still running
                if (mTimer != null) mTimer.cancel();
                // Derived values come from the accepted and sent id lists as they stand at this
                // moment.
                getTestResult().setCalculatedValues(mContext, getReceivedPacketIdsOrderList(), getSentPacketIdsOrderList(), TestResult.protocolType.UDP);
                getTestResult().setTestErrors(getTestErrors());
                // Any collected error flags the result, even if no earlier path set the flag.
                if (getTestErrors().size() > 0) {
                    getTestResult().setErrorOccurred(true);
                }

                if (mUDPTesterListener != null) {
                    Log.v(TAG, "Send Result to listener for Mongo and/or UI display");
                    mUDPTesterListener.onUDPTestCompleted(getTestResult());
                } else {
                    Log.v(TAG, "Created Test Result, but no listener is present to handle result");
                }
            }
        } catch (Exception ex) {
            String error = "Error occurred while creating Test Result. Error:  " + ex.getMessage();
            handleError("createTestResultForListener", error);
        }
    }

    /**
     * The error goes into the list at once and reaches the listener's onUDPError later on the
     * handler thread; with no listener it is only logged and listed.
     */
    private void handleError(final String caller, final String error) {
        Log.i(TAG, "Error occurred in " + caller + ":::Error: " + error);
        getTestErrors().add(caller + ":::Error:" + error);
        //post results back through the handler
        if (mUDPTesterListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Send Caller Method and Error, so we can see where error is coming from
                    mUDPTesterListener.onUDPError(caller + ":::Error:" + error);
                }
            });
        }
    }

    /**
     * Checks run in order, and only the first failure is recorded: empty, shorter than the sent
     * size, then wrong header. With 1000 bytes sent and 980 back, it adds one malformed packet and
     * an error with the shortfall of 20. An empty packet is not counted as malformed, and longer
     * echoes pass.
     */
    private boolean doesPacketContainErrors(int length, String sHeader) {
        boolean errFlg = false;
        try {
            //check for errors - empty, smaller than packet size, or wrong header
            Log.v(TAG, "Error Checking Packet now...");
            if (length == 0) {
                errFlg = true;
                getTestErrors().add("Packet came back Empty");
                Log.i(TAG, "Packet came back Empty");
            } else if (length < mPacketSizeToSend) {
                int currentMalFormed = getTestResult().getNumMalFormedPackets();
                getTestResult().setNumMalFormedPackets(++currentMalFormed);
                errFlg = true;
                getTestErrors().add("Packet came back smaller then when it left by: " + String.valueOf(mPacketSizeToSend - length));
                Log.i(TAG, "Packet came smaller then when it left or has incorrect parameters");
            } else if (sHeader.equals(HEADER) == false) {
                int currentMalFormed = getTestResult().getNumMalFormedPackets();
                getTestResult().setNumMalFormedPackets(++currentMalFormed);
                errFlg = true;
                getTestErrors().add("Packet came back with incorrect Header");
                Log.i(TAG, "Packet came back with incorrect Header");
            }
            if (errFlg == false) {
                Log.v(TAG, "No Errors Found in Packet");
            }
        } catch (Exception ex) {
            errFlg = true;
            Log.i(TAG, "Error occurred while checking Packet for errors. Error: " + ex.getMessage());
        }
        return errFlg;
    }


}
