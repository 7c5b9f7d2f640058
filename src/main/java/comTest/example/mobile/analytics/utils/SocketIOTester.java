/*
 * Runs an echo round-trip test over a Socket.IO connection. The constructor builds the client from
 * a normalized URL, startTest stores the packet count, size and delay, builds the padding text and
 * opens the socket, and onConnected begins sending. Packets go out on a Timer or a worker thread,
 * numbered from 0, and their ids collect in the sent list. Echoed messages are parsed and checked,
 * and their ids and latencies are collected in the received list and the TestResult. The result is
 * built once, on the main looper, in one of three cases: the received count reaches the target,
 * the five-second watch started after the last send fires, or an error arrives before the
 * connection opens.
 */
package comTest.example.mobile.analytics.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import comTest.example.mobile.analytics.interfaces.ISocketIOListener;
import comTest.example.mobile.analytics.interfaces.ISocketIOTesterListener;
import comTest.example.mobile.analytics.interfaces.ITimeOut;
import comTest.example.mobile.analytics.models.SocketMessage;
import comTest.example.mobile.analytics.models.TestResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SocketIOTester implements ISocketIOListener, ITimeOut
{
    private final String TAG = "ma_log_" + SocketIOTester.class.getSimpleName();
    /**
     * Event name passed to sendData for every packet; an echo with any other event id is counted
     * as malformed in doesPacketContainErrors.
     */
    private final String HEADER = "ECHO";
    /**
     * Milliseconds the watch waits after the last packet is sent before a result is built from
     * whatever has arrived.
     */
    private final int FIVE_SECONDS = 5000;

    private Context mContext;
    private int mTargetServerPort;

    /**
     * Bound to the main looper, so the result and the listener's error callbacks posted through it
     * run on the main thread, whatever thread posted them.
     */
    private Handler mHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;

    private TimeOutWatcher mTimeOutWatcher;

    /**
     * Holds ids in send order; its size, not mPacketId, decides when sending stops.
     */
    private ArrayList<Integer> mSentPacketIdsOrderList;
    /**
     * Holds ids of echoes that passed the checks, in arrival order; its size reaching
     * mNumberOfPacketsToSend ends the test.
     */
    private ArrayList<Integer> mReceivedPacketIdsOrderList;
    private TestResult mTestResult;

    private PhoneInfo mPhoneInfo;
    private ArrayList<String> mTestErrors;
    private ISocketIOListener mSocketIOListener;
    private ISocketIOTesterListener mSocketIOTesterListener;
    private SocketIOClient mSocketIOClient;

    /**
     * Starts at -1 so the first sendPacket increments it to id 0; ids then run from 0 to the count
     * minus one.
     */
    private int mPacketId = -1;
    /**
     * Volatile because cancelTest writes it while the Timer task or the worker loop reads it on
     * another thread.
     */
    private volatile boolean mTestCanceled;
    /**
     * Set by the first createTestResultForListener call, so later calls from the timeout, the
     * final echo or an early error do nothing.
     */
    private boolean mTestCompleted;

    /**
     * Defaults only; startTest overwrites this and the next two fields before any packet is sent.
     */
    private int mPacketSizeToSend = 1000;
    private int mPacketDelay = 1000;
    private int mNumberOfPacketsToSend = 10;
    private long mStartTestTimeInMilliseconds = 0;

    /**
     * Holds mPacketSizeToSend random letters built in startTest; each packet sends a prefix of it.
     */
    private String mThousandByteRandomString;

    /**
     * The lazy getters return the current list, creating one if null; resetValuesForNewTest
     * replaces the lists outright, so a reference fetched earlier keeps pointing at the older
     * list.
     */
    private ArrayList<Integer> getReceivedPacketIdsOrderList()
    {
        if (mReceivedPacketIdsOrderList == null)
        {
            mReceivedPacketIdsOrderList = new ArrayList<>();
        }

        return mReceivedPacketIdsOrderList;
    }

    private ArrayList<Integer> getSentPacketIdsOrderList()
    {
        if (mSentPacketIdsOrderList == null)
        {
            mSentPacketIdsOrderList = new ArrayList<>();
        }

        return mSentPacketIdsOrderList;
    }

    private ArrayList<String> getTestErrors()
    {
        if (mTestErrors == null)
        {
            mTestErrors = new ArrayList<>();
        }

        return mTestErrors;
    }

    private TestResult getTestResult()
    {
        if (mTestResult == null)
        {
            mTestResult = new TestResult();
        }

        return mTestResult;
    }

    /**
     * Called from onConnected. Builds the TimerTask before the Timer schedules it, and records the
     * settings and a start timestamp in the result before the first packet leaves.
     */
    private void startDelayedSendingOfPackets()
    {
        try
        {
            // Clears ids, errors and the result again, so the counts start from zero at connection
            // time.
            resetValuesForNewTest();

            // Only creates mTimerTask; it must run before mTimer.schedule below, which needs a
            // task to schedule.
            delayPacketTimer_Tick();

            //start the loop
            Log.v(TAG, "UDPTester:::startTestLoop Runnable Thread::: start sending Packets");
            // Records the requested count, not how many went out; the sent list holds the actual
            // ids.
            getTestResult().setNumPacketsSent(mNumberOfPacketsToSend);

            //add data used in test to test result
            getTestResult().setPacketSizeUsed(mPacketSizeToSend);
            getTestResult().setDelayIntervalOfTest(mPacketDelay);

            //set the timestamp that starts the automation process
            Date dNow = new Date();
            // 12-hour clock with an AM/PM marker and zone name, formatted in the device's default
            // locale and time zone.
            SimpleDateFormat ft = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss:SSS a zzz");
            getTestResult().setStartTimestampOfTest(ft.format(dNow));
            getTestResult().setStartTimeInMilliseconds(dNow.getTime());

            if (mPacketDelay > 0)
            {
                mTimer = new Timer();
                // Fixed-delay schedule: the first run happens at once, then one run every
                // mPacketDelay ms. For example, 10 packets with delay 1000 take about 9 seconds to
                // send.
                mTimer.schedule(mTimerTask, 0, mPacketDelay);
            }
            else
            {
                // A delay of zero or less sends packets back to back on a worker thread until the
                // sent list reaches the requested count or the test is canceled.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stops on equality; each sendPacket call adds one id even when the send
                        // throws, so the size reaches the count exactly.
                        while (!mTestCanceled && getSentPacketIdsOrderList().size() != mNumberOfPacketsToSend)
                        {
                            sendPacket();
                        }
                    }
                }).start();
            }
        }
        catch (Exception e)
        {
            handleError("startDelayedSendingOfPackets", "Exception: " + e.getMessage());
        }
    }

    /**
     * Only builds the task; each run sends one packet, and the task cancels itself after the last
     * one or once the test is canceled.
     */
    private void delayPacketTimer_Tick()
    {
        mTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (mTestCanceled)
                {
                    // TimerTask.cancel stops further runs of this task only; the Timer thread
                    // itself ends when mTimer.cancel is called in cancelTest or
                    // createTestResultForListener.
                    cancel();
                }
                else
                {
                    sendPacket();

                    // Checked after the send, so the run that sends the final packet is the last
                    // one.
                    if (getSentPacketIdsOrderList().size() == mNumberOfPacketsToSend)
                    {
                        //end loop
                        cancel();
                    }
                }
            }
        };
    }

    /**
     * For each echoed message: counts it, parses its first argument as JSON and validates it, then
     * records id and latency. Once as many valid echoes have arrived as were requested, it stops
     * the watch and posts the result to the main looper.
     */
    @Override
    public void onSocketIOMessageReceived(SocketMessage msg)
    {
        try
        {
            // Counted before any parsing, so malformed and rejected messages are included in this
            // number.
            getTestResult().mActualNumReceived++;

            String json;
            JSONObject jsonObj;

            try
            {
                // If ObjArray is not an Object[], is empty, or its first item is not JSON object
                // text, the message lands in the catch below and is counted as malformed without
                // reaching the received list.
                Object[] objects = (Object[]) msg.ObjArray;
                json = objects[0].toString();
                jsonObj = new JSONObject(json);
            }
            catch (Exception e)
            {
                Log.i(TAG, "Msg received could not be cast as Object[] or JSONObject, will count as Dropped Packet: " + e.getMessage());
                getTestErrors().add("Msg received could not be cast as Object[] or JSONObject, will count as Dropped Packet");
                getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                return;
            }

            // Rejected packets are added to neither the received list nor the latency list, only
            // to the errors.
            if (doesPacketContainErrors(msg.EventId, json, jsonObj))
            {
                Log.i(TAG, "Skipped adding to Received list because Packet Contained error");

                getTestErrors().add("Skipped adding packet to received because it was malformed");
            }
            else
            {
                // Reaching here means doesPacketContainErrors already parsed id and ts without
                // failing; String.valueOf lets a numeric or a string id parse alike.
                int packetId = Integer.parseInt(String.valueOf(jsonObj.get("id")));

                Log.v(TAG,"@@@@@added@@@@@ to received: " + String.valueOf(packetId));
                getReceivedPacketIdsOrderList().add(packetId);

                long sentTime = Long.parseLong(String.valueOf(jsonObj.get("ts")));
                // The receive timestamp minus the echoed send time, e.g. ts 1000 and Timestamp
                // 1045 give 45 ms; both must come from the same clock for the number to mean
                // anything.
                long latencyInMilliseconds = (msg.Timestamp-sentTime);

                //add to latency list for calculations in TestResult
                getTestResult().getPacketLatencyList().add(latencyInMilliseconds);

                // Equality, not greater-or-equal, so only the echo that makes the count exact
                // triggers completion; a duplicate id also counts toward it.
                if (getReceivedPacketIdsOrderList().size() == mNumberOfPacketsToSend)
                {
                    //if all packets are received, then stop the test
                    if (mTimeOutWatcher != null) mTimeOutWatcher.stopTimeOutWatch();

                    Log.v(TAG, "All packets received, generate TestResult for Mongo");
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            createTestResultForListener();
                        }
                    });
                }
                else
                {
                    Log.v(TAG, "Test Waiting for additional Packets to complete...");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure after counting records an error, notifies the listener through
            // handleError and adds one malformed packet.
            Log.i(TAG, "Exception parsing SocketIO Message. Error: " + e.getMessage());
            handleError("onSocketIOMessageReceived", "Exception parsing SocketIO Message. Error: " + e.getMessage());
            getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
        }
    }

    /**
     * Every socket error is kept and marks the result as failed; only an error while the
     * connection is not yet open ends the test.
     */
    @Override
    public void onErrorOccurred(String error)
    {
        //a socket error occurred, just add it to the testErrors collection and it will be added at the end
        getTestErrors().add(error);
        getTestResult().setErrorOccurred(true);

        if (!mSocketIOClient.mCommOpen)
        {
            //Getting an error before the connection is established,
            //so don't wait for additional packets, just fail the test
            Log.i(TAG, "Error occurred on the first packet, so stop test and create failed result");
            getTestErrors().add("Error occurred while opening connection, so stop test and create failed result");

            mSocketIOTesterListener.onSocketIOError(error);
            // Called directly, not posted, so it runs on the thread that reported the error; the
            // mTestCompleted guard still stops a second completion.
            createTestResultForListener();
        }
    }

    @Override
    public void TimeOutOccurred()
    {
        //finish test because one or more packets did not return in time
        Log.i(TAG, "Time Out Occurred while waiting for packets to return, Ending Test, may have dropped some, create result with what we have thus far");
        // Posted to the main looper, so this completion runs on the same thread as the one posted
        // from onSocketIOMessageReceived.
        mHandler.post(new Runnable()
        {
            @Override
            public void run() {

                createTestResultForListener();
            }
        });
    }

    @Override
    public void onConnected()
    {
        // Sending starts only here, so a connection that never opens sends nothing and never
        // starts the timeout watch.
        if (mSocketIOTesterListener != null) mSocketIOTesterListener.onSocketIOConnected();

        //once connected, start sending packets
        startDelayedSendingOfPackets();
    }

    @Override
    public void onDisconnected()
    {
        if(mSocketIOTesterListener != null) mSocketIOTesterListener.onSocketIODisconnected();
    }

    /**
     * Uses a fixed default query string; the other constructor takes one from the caller.
     */
    public SocketIOTester(Context context, int targetServerPort, String targetServerAddress)
    {
        mHandler = new Handler(Looper.getMainLooper());
        createSocketIOClient(context, targetServerPort, targetServerAddress, "?identity=test,test,Player");
    }

    public SocketIOTester(Context context, int targetServerPort, String targetServerAddress, String queryString)
    {
        mHandler = new Handler(Looper.getMainLooper());
        createSocketIOClient(context, targetServerPort, targetServerAddress, queryString);
    }

    /**
     * Only stores the settings, resets the test's state and opens the socket. Packets start in
     * onConnected, which reads these fields, so they must be set before startListening.
     */
    public void startTest(int numberOfTestsToRun, int packetSizeToSend, int packetDelay, ISocketIOTesterListener iSocketIOTesterListener)
    {
        try
        {
            // Set before startListening, since onConnected and sendPacket read them once the
            // socket connects.
            mNumberOfPacketsToSend = numberOfTestsToRun;
            mPacketSizeToSend = packetSizeToSend;
            mPacketDelay = packetDelay;

            mTestCanceled = false;
            mTestCompleted = false;
            resetValuesForNewTest();
            // A new watcher for each run, pointing back at this tester, so sendPacket can start
            // the five-second watch after the last packet.
            mTimeOutWatcher = new TimeOutWatcher();
            mTimeOutWatcher.setTimeOutListener(this);
            mSocketIOListener = this;
            mSocketIOTesterListener = iSocketIOTesterListener;

            //create the packet-size character string we'll us to send along with the ID to make full packet size
            final StringBuilder sb = new StringBuilder();
            Random r = new Random();
            // Builds mPacketSizeToSend letters from 'A' to 'Y' (65 plus 0 to 24). sendPacket takes a
            // prefix of it as padding.
            for (int i = 0; i < mPacketSizeToSend; i++)
            {
                char c = (char)((char)r.nextInt(25) + 65);
                sb.append(c);
            }
            // Its length equals mPacketSizeToSend, which is larger than the padding any packet
            // asks for, so the substring in sendPacket cannot run past its end.
            mThousandByteRandomString = sb.toString();

            mSocketIOClient.startListening(mSocketIOListener);

            Log.v(TAG, "SocketIO Start Listening... Wait for Connected to start Sending Tests");
        }
        catch (Exception e)
        {
            handleError("startTest", "SocketIO Error: " + e.getMessage());
            Log.i(TAG, "Exception occurred in startTest. Error: " + e.getMessage());
        }
    }

    public void cancelTest()
    {
        try
        {
            // The send loop sees this flag; the timer and the timeout watch stop here, so no
            // result is created for a canceled test.
            mTestCanceled = true;

            // Ends the Timer thread as well as its task; a worker-thread loop stops at its next
            // check of the flag instead.
            if (mTimer != null) mTimer.cancel();

            if (mTimeOutWatcher != null) mTimeOutWatcher.stopTimeOutWatch();

            if (mSocketIOClient != null)
            {
                mSocketIOClient.stopListening();
            }
        }
        catch(Exception e)
        {
            Log.i(TAG, "Error Canceling SocketIO Test" + e.getMessage());
        }
    }

    /**
     * Stores context and port, normalizes the address with cleanUrl and makes sure the query
     * string carries a "?". For example, "identity=a" becomes "?identity=a", while a string with
     * "?" anywhere in it is left as is.
     */
    public void createSocketIOClient(Context context, int targetServerPort, String targetServerAddress, String queryString)
    {
        Log.v(TAG, "Creating SocketIOTester with Context: " + context + " Target SocketIO Port: " + targetServerPort + " Target Server Address: " + targetServerAddress);

        mContext = context;
        mTargetServerPort = targetServerPort;

        targetServerAddress = cleanUrl(targetServerAddress, targetServerPort);

        if (!queryString.contains("?")) queryString = "?"+queryString;

        mSocketIOClient = new SocketIOClient(mContext, targetServerAddress, queryString);
    }

    private String cleanUrl(String targetServerAddress, int targetServerPort)
    {
        String url = "";

        try
        {
            //make sure we have a full URL with scheme and port, without "www."
            if (!targetServerAddress.contains("http"))
            {
                if (targetServerAddress.contains("www."))
                {
                    url  = "http://" + targetServerAddress.substring(4,(targetServerAddress.length())) + ":" + targetServerPort;
                    Log.v(TAG, "Found www. in address so remove it and append http:// & Port on the end");
                }
                else
                {
                    url  = "http://" + targetServerAddress + ":" + targetServerPort;
                    Log.v(TAG, "Address does not contain http in it so just append http:// & Port on the end");
                }
            }
            else
            {
                url  = targetServerAddress + ":" + targetServerPort;
                Log.v(TAG, "Address does contain http in it, so just append port on the end ");
            }

            if (url.contains("www."))
            {
                url = url.replace("www.","");
                Log.v(TAG, "Found www. in address so remove it");
            }
        }
        catch (Exception e)
        {
            handleError("cleaningUrl", "Exception parsing URL for SocketIO Connection Error: " + e.getMessage());
            Log.i(TAG, "Exception parsing URL for SocketIO Connection. Error: " + e.getMessage());
        }

        return url;
    }

    /**
     * Sends one packet: bumps the id, sizes the padding so the filled format reaches
     * mPacketSizeToSend characters, and records the id as sent even if sending threw.
     */
    private void sendPacket()
    {
        try
        {
            Log.v(TAG, "sendRandomTestPacket called from Loop. Creating Packet");

            mPacketId++;
            // The format's length counts its three two-character "%s" placeholders, which the
            // filled values replace, so subtracting -6 adds those six characters back.
            int charactersToRemoveFromFormatCount = -6;
            String format = "{id:%s,ts:%s,content:%s}";

            //separate this out so that we can tell them the difference between what the size came back as versus the size we sent
            String content = format;
            long timeInMilliseconds = new Date().getTime();
            // Sizes the padding so the filled packet is mPacketSizeToSend characters. Example: size
            // 1000, id 0 and a 13-digit timestamp give 976 - 13 - 1 + 6 = 968 padding characters,
            // and 18 fixed characters plus 13 + 1 + 968 = 1000.
            int charactersToRemoveFromThousandCount = (mPacketSizeToSend-content.length()) - String.valueOf(timeInMilliseconds).length() - String.valueOf(mPacketId).length() - charactersToRemoveFromFormatCount;

            // If mPacketSizeToSend is smaller than the fixed parts, the padding length is negative
            // and substring throws into the catch below. For example, size 30 with a 13-digit
            // timestamp and a one-digit id gives 6 - 13 - 1 + 6 = -2.
            mSocketIOClient.sendData(HEADER, format, String.valueOf(mPacketId), mThousandByteRandomString.substring(0, charactersToRemoveFromThousandCount));


        }
        catch (Exception e)
        {
            Log.i(TAG, "Exception occurred parsing out Message from UDP Byte Response. Error: " + e.getMessage());
            // Kept with the test's errors, which the result carries.
            getTestErrors().add("sendPacket:::Error:" + e.getMessage());
        }

        // Outside the try, so a failed send still counts as sent and the timer or loop still stops
        // on time.
        getSentPacketIdsOrderList().add(mPacketId);

        // Equality, checked after each add, so the watch starts exactly once per test.
        if (getSentPacketIdsOrderList().size() == mNumberOfPacketsToSend)
        {
            //this should be the last packet so set a watch for 5 seconds for a time out just in case we missed any packets
            mTimeOutWatcher.startTimeOutWatch(FIVE_SECONDS);
        }
    }

    /**
     * Builds the final result once: stops listening and the send timer, lets TestResult compute
     * its values from the received and sent id lists, attaches the errors and hands the result to
     * the listener.
     */
    private void createTestResultForListener()
    {
        try
        {
            if (!mTestCompleted) //this method could be called from two places, so possibly twice, but only want to complete it once.
            {
                mTestCompleted = true;

                Log.v(TAG, "SocketIO Stop Listening and createTestResultForListener");
                mSocketIOClient.stopListening();

                //stop the packet send timer if it is still running
                if (mTimer != null) mTimer.cancel();

                getTestResult().setCalculatedValues(mContext, getReceivedPacketIdsOrderList(), getSentPacketIdsOrderList(), TestResult.protocolType.SOCKET_IO);
                getTestResult().setTestErrors(getTestErrors());

                // Any error kept during the test, including a skipped or malformed echo, marks the
                // result as failed even if every packet came back.
                if (getTestErrors().size() > 0)
                {
                    getTestResult().setErrorOccurred(true);
                }

                if (mSocketIOTesterListener != null)
                {
                    Log.v(TAG, "Send Result to listener for Mongo and/or UI display");
                    mSocketIOTesterListener.onSocketIOTestCompleted(getTestResult());
                }
                else
                {
                    Log.v(TAG, "Created Test Result, but no listener is present to handle result");
                }
            }
        }
        catch (Exception e)
        {
            handleError("createTestResultForListener", "Error occurred while creating Test Result. Error:  " + e.getMessage());
            Log.i(TAG, "Error creatingTestResult: " + e.getMessage());
        }
    }

    /**
     * Runs when a test starts and again on connect. The new lists, errors and result are new
     * references, so anything still holding the previous ones is not changed by this test.
     */
    private void resetValuesForNewTest()
    {
        try
        {
            Log.v(TAG, "Resetting Test values to start New Test");
            // Set on each reset; the result's own start time is recorded separately in
            // startDelayedSendingOfPackets.
            mStartTestTimeInMilliseconds = new Date().getTime();

            //lets reset the gobal identifier
            mPacketId = -1;

            //just start the new List which wil of a different reference from the List being used by the result thread
            mSentPacketIdsOrderList = new ArrayList<>();
            mReceivedPacketIdsOrderList = new ArrayList<>();
            mTestErrors = new ArrayList<>();
            mTestResult = new TestResult();
        }
        catch (Exception e)
        {
            Log.i(TAG, "Error occurred while resetting values for New Test. Error: " + e.getMessage());
        }
    }

    /**
     * Logs the error and keeps it for the result; when a listener is set, it also reports the
     * error on the main looper, and with no listener yet the error is only kept.
     */
    private void handleError(final String caller, final String error)
    {
        Log.i(TAG, caller + ":::" + error);

        //add to Test Errors list, which is added to the test result at completion
        getTestErrors().add(caller + ":::Error:" + error);

        if (mSocketIOTesterListener != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mSocketIOTesterListener.onSocketIOError(caller + ":::Error:" + error);
                }
            });
        }
    }

    /**
     * Returns true for an echo that must not count as received: empty text, an event other than
     * HEADER, text shorter than the sent size, or an id or ts that will not parse. At most one
     * malformed packet is added per call, since later checks add one only when no earlier check
     * did.
     */
    private boolean doesPacketContainErrors(String event, String packet, JSONObject jsonObj)
    {
        boolean errFlg = false;

        try
        {
            // Checks size, header, content, id and timestamp
            Log.v(TAG, "Error Checking Packet now...");

            if (packet != null && packet.length() != 0 && !packet.equals(""))
            {
                // A null event id throws here, and the outer catch then returns true without
                // counting a malformed packet.
                if (!event.equals(HEADER))
                {
                    getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                    errFlg = true;

                    Log.i(TAG, "Packet came back Empty: " + packet);
                    getTestErrors().add("Packet came back with incorrect Header");
                }
                else if (packet.length() < mPacketSizeToSend)
                {
                    getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                    errFlg = true;

                    Log.i(TAG, "Packet came smaller then when it left: " + packet);
                    // Example: a 1000-character send echoed as 990 characters reports a shortfall
                    // of 10.
                    getTestErrors().add("Packet came back smaller then when it left by: " + String.valueOf(mPacketSizeToSend - packet.length()));
                }
            }
            else
            {
                getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                errFlg = true;

                getTestErrors().add("Packet came back Empty");
                Log.i(TAG, "Packet came back Empty: " + packet);
            }

            try
            {
                int packetId = Integer.parseInt(String.valueOf(jsonObj.get("id")));
                long sentTime = Long.parseLong(String.valueOf(jsonObj.get("ts")));

                if (String.valueOf(packetId).length() <= 0)
                {
                    getTestErrors().add("Packet came back with inaccurate PacketId");
                    if (!errFlg) getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                    errFlg = true;
                }
                else if (String.valueOf(sentTime).length() <= 0)
                {
                    getTestErrors().add("Packet came back with inaccurate sentTime");
                    if (!errFlg) getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                    errFlg = true;
                }
            }
            catch (Exception e)
            {
                getTestErrors().add("Exception checking packet for Errors: " + e.getMessage());
                if (!errFlg) getTestResult().setNumMalFormedPackets(getTestResult().getNumMalFormedPackets()+1);
                errFlg = true;
            }

            if (!errFlg) Log.v(TAG, "No Errors Found in Packet");
        }
        catch (Exception e)
        {
            // Any unexpected failure rejects the packet, but adds neither a malformed count nor an
            // error.
            errFlg = true;
            Log.i(TAG, "Error occurred while checking Packet for Errors: " + e.getMessage());
        }

        return errFlg;
    }
}
