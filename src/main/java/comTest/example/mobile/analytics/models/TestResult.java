/*
 * Holds the measurements and device details of one packet echo test and turns them into report
 * forms. A caller records the start time, the packet sequence lists, the latencies and the
 * counters. It then calls setCalculatedValues, which works out dropped and out-of-order counts,
 * latency statistics and pass and fail ratios, fills device fields from PhoneInfo and chooses PASS
 * or FAIL. Results leave either as a key/value list built through Gson, keyed by the
 * SerializedName labels, or as a flat string map with fixed underscore keys. Errors met along the
 * way are collected in two string lists, and both outputs join them into comma-separated entries.
 */
package comTest.example.mobile.analytics.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import comTest.example.mobile.analytics.utils.PhoneInfo;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Serializable, so Java serialization skips every transient field; after a round trip
 * the lazily created lists come back empty through their getters rather than null.
 */
public class TestResult implements Serializable {

    //region Test Results Data
    public enum passFail {UNKNOWN, PASS, FAIL}
    /**
     * setCalculatedValues uses this to choose where the sent and received totals come from: UDP
     * uses the mActual counters, and any other value uses the received list size.
     */
    public enum protocolType {UNKNOWN, UDP, SOCKET_IO}
    /**
     * Stays null, not UNKNOWN, until setPassFail runs. setCalculatedValues sets it, and
     * getHashMapForSoapCall calls name() on it, so that map needs it set first.
     */
    private passFail mPassFail;
    private protocolType mProtocolUsed;
    /**
     * Epoch milliseconds of the test start, set by the caller. setCalculatedValues subtracts it
     * from the current time, so if it is never set the total time equals the current epoch time.
     * Only the string timestamps reach the outputs.
     */
    private transient long mStartTimeInMilliseconds;
    /**
     * The SerializedName labels become the keys of the key/value list; getHashMapForSoapCall uses
     * its own keys instead.
     */
    @SerializedName("Start Timestamp of Test")
    private String mStartTimeStampOfTest;
    @SerializedName("End Timestamp of Test")
    private String mEndTimeStampOfTest;
    @SerializedName("Delay Interval of Test")
    private int mDelayIntervalOfTest;
    @SerializedName("IP Address")
    private String mDeviceIp;
    @SerializedName("Carrier")
    private String mCarrier;
    @SerializedName("OS Version")
    private String mOsVersion;
    @SerializedName("Packet Size Used")
    private int mPacketSizeUsed;
    @SerializedName("Model")
    private String mDeviceModel;
    @SerializedName("Manufacturer")
    private String mDeviceManufacturer;
    @SerializedName("Internet Provider")
    private String mInternetProvider;
    @SerializedName("Rom Version")
    private String mRomVersion;
    @SerializedName("Has Internet Connected")
    private boolean mIsConnectedToInternet;
    @SerializedName("Is Device Rooted")
    private boolean mIsDeviceRooted;
    @SerializedName("Num Dropped Packets")
    private int mNumDroppedPackets;
    @SerializedName("Num MalFormed Packets")
    private int mNumMalFormedPackets;
    @SerializedName("Num Out of Order Packets")
    private int mNumOutOfOrderPackets;
    @SerializedName("Num Packets Sent")
    private int mNumPacketsSent;
    @SerializedName("Num Packets Received")
    private int mNumPacketsReceived;
    /**
     * setTestResultLatencies fills this with the truncated mean of the latency list, or -1 when
     * the list is empty or reading it fails; min and max below follow the same -1 rule.
     */
    @SerializedName("Average Latency")
    private long mAverageLatencyInMilliseconds;
    @SerializedName("Min Latency")
    private long mMinLatencyInMilliseconds;
    @SerializedName("Max Latency")
    private long mMaxLatencyInMilliseconds;
    @SerializedName("Total Test Time")
    private long mTotalTestTime;
    /**
     * A ratio from 0 to 1 rather than a percent. A value of at least 1 is what makes the test
     * PASS.
     */
    @SerializedName("Percent Pass")
    private double mPercentagePassed;
    @SerializedName("Percent Fail")
    private double mPercentageFailed;
    @SerializedName("Error Occurred")
    private boolean mErrorOccurred;
    @SerializedName("Echo That Required Retry Count")
    private int mEchoThatRequredRetryCount;
    @SerializedName("Single Retry Count")
    private int mSingleRetryCount;
    @SerializedName("Double Retry Count")
    private int mDoubleRetryCount;
    @SerializedName("Triple Retry Count")
    private int mTripleRetryCount;
    @SerializedName("Duplicate Packets Received Count")
    private int mDuplicatePacketReceivedCount;
    /**
     * Log tag, also passed as the first argument of errorFormatter when an error string is built.
     */
    private transient String TAG = "ma_log_" + TestResult.class.getSimpleName();

    // Local TestResult variables.
    private transient Gson mGson;
    /**
     * PhoneInfo instance fetched on first use in putInternalPhoneInfoInTestResult and reused after
     * that.
     */
    private transient PhoneInfo mPhoneInfo;
    /**
     * Error strings for this test, created on demand by getTestErrors so callers can add to it
     * without a null check. They reach the outputs only when mErrorOccurred is true.
     */
    private transient ArrayList<String> mTestErrors;
    /**
     * Format of the error added when building the key/value list fails: the tag, a message, then
     * the exception's message.
     */
    private transient String errorFormatter = "%s, %s. Error: %s ";
    /**
     * Errors reported by PhoneInfo. putInternalPhoneInfoInTestResult replaces this list as a
     * whole, and the outputs include it whenever it is non-empty, whatever mErrorOccurred says.
     */
    private transient ArrayList<String> mDeviceSpecificErrors;
    /**
     * Per-packet latencies in milliseconds supplied by the caller; the only input to min, max and
     * average.
     */
    private transient ArrayList<Long> mPacketLatencyList;
    /**
     * Counters the caller updates directly. They are read only for UDP tests, where they become
     * the sent and received totals in place of list sizes.
     */
    public transient int mActualNumReceived = 0;
    public transient int mActualNumSent = 0;
    //endregion

    /*** Constructors ***/
    public TestResult() {
    }

    /**
     * Getters & Setters.
     * <p/>
     * Place Getters & Setters below.
     */

    public protocolType getProtocolUsed() {
        return mProtocolUsed;
    }

    public void setProtocolUsed(protocolType protocolUsed) {
        this.mProtocolUsed = protocolUsed;
    }

    public passFail getPassFail() {
        return mPassFail;
    }

    public void setPassFail(passFail mPassFail) {
        this.mPassFail = mPassFail;
    }

    public void setStartTimeInMilliseconds(long value) {
        this.mStartTimeInMilliseconds = value;
    }

    public long getStartTimeInMilliseconds() {
        return this.mStartTimeInMilliseconds;
    }

    public String getStartTimestampOfTest() {
        return mStartTimeStampOfTest;
    }

    public void setStartTimestampOfTest(String startTimeStampOfTest) {
        this.mStartTimeStampOfTest = startTimeStampOfTest;
    }

    public String getEndTimestampOfTest() {
        return mEndTimeStampOfTest;
    }

    public void setEndTimestampOfTest(String endTimeStampOfTest) {
        this.mEndTimeStampOfTest = endTimeStampOfTest;
    }

    public int getDelayIntervalOfTest() {
        return this.mDelayIntervalOfTest;
    }

    public void setDelayIntervalOfTest(int value) {
        this.mDelayIntervalOfTest = value;
    }

    public String getDeviceIp() {
        return this.mDeviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.mDeviceIp = deviceIp;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(String carrier) {
        this.mCarrier = carrier;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String osVersion) {
        this.mOsVersion = osVersion;
    }

    public int getPacketSizeUsed() {
        return this.mPacketSizeUsed;
    }

    public void setPacketSizeUsed(int value) {
        this.mPacketSizeUsed = value;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.mDeviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return mDeviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.mDeviceManufacturer = deviceManufacturer;
    }

    public String getInternetProvider() {
        return mInternetProvider;
    }

    public void setInternetProvider(String mInternetProvider) {
        this.mInternetProvider = mInternetProvider;
    }

    public String getRomVersion() {
        return mRomVersion;
    }

    public void setRomVersion(String romVersion) {
        this.mRomVersion = romVersion;
    }

    public ArrayList<String> getTestErrors() {
        // Lazy creation means this getter never returns null, even after setTestErrors(null).
        if (mTestErrors == null) {
            mTestErrors = new ArrayList<String>();
        }
        return this.mTestErrors;
    }

    public void setTestErrors(ArrayList<String> errors) {
        this.mTestErrors = errors;
    }

    public boolean getIsDeviceRooted() {
        return this.mIsDeviceRooted;
    }

    public void setIsDeviceRooted(boolean isDeviceRooted) {
        this.mIsDeviceRooted = isDeviceRooted;
    }

    public boolean getIsConnectedToInternet() {
        return this.mIsConnectedToInternet;
    }

    public void setIsConnectedToInternet(boolean isConnectedToInternet) {
        this.mIsConnectedToInternet = isConnectedToInternet;
    }

    public int getNumDroppedPackets() {
        return this.mNumDroppedPackets;
    }

    public void setNumDroppedPackets(int value) {
        this.mNumDroppedPackets = value;
    }

    public int getNumMalFormedPackets() {
        return this.mNumMalFormedPackets;
    }

    public void setNumMalFormedPackets(int value) {
        this.mNumMalFormedPackets = value;
    }

    public int getNumOutOfOrderPackets() {
        return this.mNumOutOfOrderPackets;
    }

    public void setNumOutOfOrderPackets(int value) {
        this.mNumOutOfOrderPackets = value;
    }

    public int getNumPacketsSent() {
        return this.mNumPacketsSent;
    }

    public void setNumPacketsSent(int value) {
        this.mNumPacketsSent = value;
    }

    public int getNumPacketsReceived() {
        return this.mNumPacketsReceived;
    }

    public void setNumPacketsReceived(int value) {
        this.mNumPacketsReceived = value;
    }

    public long getAverageLatencyInMilliseconds() {
        return this.mAverageLatencyInMilliseconds;
    }

    public void setAverageLatencyInMilliseconds(long mAverageLatencyInMilliseconds) {
        this.mAverageLatencyInMilliseconds = mAverageLatencyInMilliseconds;
    }

    public long getMinLatencyInMilliseconds() {
        return this.mMinLatencyInMilliseconds;
    }

    public void setMinLatencyInMilliseconds(long value) {
        this.mMinLatencyInMilliseconds = value;
    }

    public long getMaxLatencyInMilliseconds() {
        return this.mMaxLatencyInMilliseconds;
    }

    public void setMaxLatencyInMilliseconds(long mMaxLatencyInMilliseconds) {
        this.mMaxLatencyInMilliseconds = mMaxLatencyInMilliseconds;
    }

    public long getTotalTestTime() {
        return this.mTotalTestTime;
    }

    public void setTotalTestTime(long value) {
        this.mTotalTestTime = value;
    }

    public double getPercentagePassed() {
        return this.mPercentagePassed;
    }

    public void setPercentagePassed(double value) {
        this.mPercentagePassed = value;
    }

    public double getPercentageFailed() {
        return this.mPercentageFailed;
    }

    public void setPercentageFailed(double value) {
        this.mPercentageFailed = value;
    }

    public boolean getErrorOccurred() {
        return this.mErrorOccurred;
    }

    public void setErrorOccurred(boolean value) {
        this.mErrorOccurred = value;
    }

    public int getEchoThatRequredRetryCount()
    {
        return this.mEchoThatRequredRetryCount;
    }

    public void setEchoThatRequredRetryCount(int value)
    {
        this.mEchoThatRequredRetryCount = value;
    }

    public int getSingleRetryCount()
    {
        return this.mSingleRetryCount;
    }

    public void setSingleRetryCount(int value)
    {
        this.mSingleRetryCount = value;
    }

    public int getDoubleRetryCount() {
        return mDoubleRetryCount;
    }

    public void setDoubleRetryCount(int mDoubleRetryCount) {
        this.mDoubleRetryCount = mDoubleRetryCount;
    }

    public int getTripleRetryCount() {
        return this.mTripleRetryCount;
    }

    public void setTripleRetryCount(int mTripleRetryCount) {
        this.mTripleRetryCount = mTripleRetryCount;
    }

    public int getDuplicatePacketReceivedCount() {
        return mDuplicatePacketReceivedCount;
    }

    public void setDuplicatePacketReceivedCount(int mDuplicatePacketReceivedCount) {
        this.mDuplicatePacketReceivedCount = mDuplicatePacketReceivedCount;
    }

    public ArrayList<String> getDeviceSpecificErrors() {
        if (mDeviceSpecificErrors == null) {
            mDeviceSpecificErrors = new ArrayList<String>();
        }
        return this.mDeviceSpecificErrors;
    }

    public void setDeviceSpecificErrors(ArrayList<String> mDeviceSpecificErrors) {
        this.mDeviceSpecificErrors = mDeviceSpecificErrors;
    }

    /**
     * Same lazy creation as the error lists, so the latency scan can iterate without a null check.
     */
    public ArrayList<Long> getPacketLatencyList() {
        if (mPacketLatencyList == null) {
            mPacketLatencyList = new ArrayList<Long>();
        }
        return this.mPacketLatencyList;
    }

    public void setPacketLatencyList(ArrayList<Long> mPacketLatencyList) {
        this.mPacketLatencyList = mPacketLatencyList;
    }

    /**
     * End of : Getters & Setters.
     */

    private Gson getGson() {
        // Built once per instance and kept in a transient field.
        if (mGson == null) {
            mGson = PhoneInfo.getGsonBuilder().create();
        }
        return mGson;
    }

    /**
     * Produces the display list: one KeyValue per serialized field, then a Test Errors entry and
     * an Info Errors entry.
     */
    public ArrayList<KeyValue> getTestInfoAsKeyValueMap() {
        ArrayList<KeyValue> testDetailsAsMap = new ArrayList<KeyValue>();
        try {

            // Convert this TestResult to a map of its serialized fields.
            String testResultJson = getGson().toJson(this, new TypeToken<TestResult>() {
            }.getType());
            // Parsing the JSON back into a String-to-String map turns every value into text.
            // Gson's string adapter reads numbers and booleans as their literal text, so a packet
            // size of 512 becomes "512" and true becomes "true".
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> testResultMap = getGson().fromJson(testResultJson, type);

            // HashMap iteration does not follow field declaration order, so field entries come out
            // in hash order. Under Gson's default naming, mPassFail and mProtocolUsed have no
            // label and appear under their field names.
            for (Map.Entry<String, String> mapEntity : testResultMap.entrySet()) {
                KeyValue kvEntry = new KeyValue();
                kvEntry.setKey(mapEntity.getKey());
                kvEntry.setValue(mapEntity.getValue());
                testDetailsAsMap.add(kvEntry);
            }

            String errors;
            // Test errors are joined only when the error flag is set; with the flag false this
            // entry is empty even if the list has items.
            if (getErrorOccurred()) {
                StringBuilder sbErrors = new StringBuilder();
                sbErrors.setLength(0);
                for (String error : getTestErrors()) {
                    // A comma goes in only once the builder holds text, so ["a", "b"] gives "a,b".
                    // An empty first string means no comma comes before the next one.
                    if (!sbErrors.toString().equals("")) {
                        sbErrors.append(",");
                    }
                    sbErrors.append(error);
                }
                errors = sbErrors.toString();
            } else {
                errors = "";
            }

            // The two error entries are added after all field entries, so without an exception
            // they are the last two items.
            KeyValue testErrors = new KeyValue();
            testErrors.setKey("Test Errors");
            testErrors.setValue(errors);
            testDetailsAsMap.add(testErrors);

            // Add errors from phone info.
            String phoneInfoErrors;
            // Device errors are joined whenever the list is non-empty, whatever the error flag
            // says.
            if (getDeviceSpecificErrors().size() > 0) {
                StringBuilder sbPhoneInfoErrors = new StringBuilder();
                sbPhoneInfoErrors.setLength(0);
                for (String error : getDeviceSpecificErrors()) {
                    if (!sbPhoneInfoErrors.toString().equals("")) {
                        sbPhoneInfoErrors.append(",");
                    }
                    sbPhoneInfoErrors.append(error);
                }
                phoneInfoErrors = sbPhoneInfoErrors.toString();
            } else {
                phoneInfoErrors = "";
            }

            KeyValue phoneInfoErrorsValue = new KeyValue();
            phoneInfoErrorsValue.setKey("Info Errors");
            phoneInfoErrorsValue.setValue(phoneInfoErrors);
            testDetailsAsMap.add(phoneInfoErrorsValue);

        } catch (Exception e) {
            // Any failure during conversion is logged and recorded in the test errors. The
            // returned list may then hold only the entries added before the failure, possibly
            // none.
            Log.i(TAG, e.toString());
            String currentError = String.format(errorFormatter, TAG, "Had Error Getting PhoneInfo as a HashMap", e.getMessage());
            getTestErrors().add(currentError);
        }
        return testDetailsAsMap;
    }


    /**
     * Builds the flat string map for the SOAP request. It calls name() on the protocol and
     * pass/fail enums, so both must be set first, as setCalculatedValues does. String fields that
     * were never set, such as the carrier, go in as null values, which HashMap accepts.
     */
    public HashMap<String, String> getHashMapForSoapCall() {
        HashMap<String, String> EventMap = new HashMap<String, String>();
        EventMap.put("Test_Protocol", getProtocolUsed().name());
        EventMap.put("Start_Timestamp_Of_Test", getStartTimestampOfTest());
        EventMap.put("End_Timestamp_Of_Test", getEndTimestampOfTest());
        EventMap.put("Carrier", getCarrier());
        EventMap.put("Device_Manufacturer", getDeviceManufacturer());
        EventMap.put("Device_Model", getDeviceModel());
        EventMap.put("OS_Version", getOsVersion());
        EventMap.put("Connection_Type", getInternetProvider());
        // Numbers are turned into text with String.valueOf, so -1 results from the calculations
        // appear as "-1".
        EventMap.put("Packet_Size", String.valueOf(getPacketSizeUsed()));
        EventMap.put("Num_Sent_Packets", String.valueOf(getNumPacketsSent()));
        EventMap.put("Num_Received_Packets", String.valueOf(getNumPacketsReceived()));
        EventMap.put("Num_Dropped_Packets", String.valueOf(getNumDroppedPackets()));
        EventMap.put("Num_Malformed_Packets", String.valueOf(getNumMalFormedPackets()));
        EventMap.put("Num_Out_Of_Order_Packets", String.valueOf(getNumOutOfOrderPackets()));
        EventMap.put("Delay_Used", String.valueOf(getDelayIntervalOfTest()));
        EventMap.put("Min_Latency", String.valueOf(getMinLatencyInMilliseconds()));
        EventMap.put("Max_Latency", String.valueOf(getMaxLatencyInMilliseconds()));
        EventMap.put("Avg_Latency", String.valueOf(getAverageLatencyInMilliseconds()));
        EventMap.put("Total_Test_Time", String.valueOf(getTotalTestTime()));
        EventMap.put("Test_Result", getPassFail().name());
        EventMap.put("Is_Rooted", String.valueOf(getIsDeviceRooted()));
        EventMap.put("Packet_Retry_Count", String.valueOf(getEchoThatRequredRetryCount()));
        EventMap.put("Single_Retries", String.valueOf(getSingleRetryCount()));
        EventMap.put("Double_Retries", String.valueOf(getDoubleRetryCount()));
        // The triple retry count goes out under the key Retries_Failed.
        EventMap.put("Retries_Failed", String.valueOf(getTripleRetryCount()));
        EventMap.put("Duplicate_Packet_Received_Count", String.valueOf(getDuplicatePacketReceivedCount()));

        String errors;
        // Same joining rules as the key/value list: test errors appear only when the error flag is
        // set, and device errors whenever present.
        if (getErrorOccurred()) {
            StringBuilder sbErrors = new StringBuilder();
            sbErrors.setLength(0);
            for (String error : getTestErrors()) {
                if (!sbErrors.toString().equals("")) {
                    sbErrors.append(",");
                }
                sbErrors.append(error);
            }
            errors = sbErrors.toString();
        } else {
            errors = "";
        }
        EventMap.put("Test_Errors", errors);

        // Add errors from phone info.
        String phoneInfoErrors;
        if (getDeviceSpecificErrors().size() > 0) {
            StringBuilder sbPhoneInfoErrors = new StringBuilder();
            sbPhoneInfoErrors.setLength(0);
            for (String error : getDeviceSpecificErrors()) {
                if (!sbPhoneInfoErrors.toString().equals("")) {
                    sbPhoneInfoErrors.append(",");
                }
                sbPhoneInfoErrors.append(error);
            }
            phoneInfoErrors = sbPhoneInfoErrors.toString();
        } else {
            phoneInfoErrors = "";
        }
        EventMap.put("Info_Retrieval_Errors", phoneInfoErrors);

        return EventMap;
    }

    /**
     * Utility methods (Analytics methods used to get TestResult ready for display)
     **/

    public void setCalculatedValues(Context context, ArrayList<Integer> packetsReceived, ArrayList<Integer> packetsSent,
                                    protocolType protocol) {
        // Set the Total Test Time
        try {
            // Total time is the current time minus the recorded start: a start of 1000 and a
            // current time of 31000 give 30000 ms. The catch stores -1 and adds an error note.
            long endTimeInMilliseconds = (new Date()).getTime();
            long totalTestTimeInMilliseconds = endTimeInMilliseconds - getStartTimeInMilliseconds();
            setTotalTestTime(totalTestTimeInMilliseconds);
        } catch (Exception e) {
            getTestErrors().add("Inaccurate Test Time");
            setTotalTestTime(-1);
        }
        // Order matters: dropped, latency, out-of-order and the totals must all be stored before
        // the pass ratio below reads them, and the fail ratio reads the pass ratio. Dropped comes
        // from list sizes for every protocol: 100 sent entries and 97 received give 3.
        setNumDroppedPackets(calculateNumDroppedPackets(packetsReceived, packetsSent));
        setTestResultLatencies();
        setNumOutOfOrderPackets(calculateNumOutOfOrderPackets(packetsReceived, packetsSent));
        // For UDP the caller's counters become both totals. Otherwise only the received total is
        // set, from the received list size, and the sent total keeps whatever the caller set
        // earlier.
        if (protocol.equals(protocolType.UDP)) {
            setNumPacketsSent(mActualNumSent);
            setNumPacketsReceived(mActualNumReceived);
        } else {
            setNumPacketsReceived(packetsReceived.size());
        }
        // With 100 sent, 90 received, no malformed and 10 dropped this gives 0.9, and the fail
        // ratio on the next line becomes about 0.1.
        setPercentagePassed(getNumPacketsPassedPercentage());
        setPercentageFailed(getNumPacketsFailedPercentage());
        // The protocol is stored here, and getHashMapForSoapCall later calls name() on it.
        setProtocolUsed(protocol);

        // Set the Pass/Fail for TestResult object
        putInternalPhoneInfoInTestResult(context);
        // Device fields are filled first but do not affect the verdict. PASS needs a ratio of at
        // least 1, so 0.9 is FAIL, as are -1 and NaN, since any comparison with NaN is false.
        if (getPercentagePassed() >= 1) {
            setPassFail(passFail.PASS);
        } else {
            setPassFail(passFail.FAIL);
        }
    }

    /**
     * Copies device details from the PhoneInfo returned by getInstance. Any exception is only
     * logged, not added to the test errors, and fields set before the failure keep their new
     * values.
     */
    private void putInternalPhoneInfoInTestResult(Context context) {
        try {
            if (mPhoneInfo == null) {
                mPhoneInfo = PhoneInfo.getInstance(context);
            }
            Log.v(TAG, "Setting Phone Info into Test Result for ColumnNames analysis");
            this.setCarrier(mPhoneInfo.getDeviceCarrier());
            this.setDeviceModel(mPhoneInfo.getDeviceModel());
            this.setInternetProvider(mPhoneInfo.getDeviceInternetProvider());
            this.setIsConnectedToInternet(mPhoneInfo.getIsConnectedToInternet());
            this.setIsDeviceRooted(mPhoneInfo.getIsDeviceRooted());
            this.setRomVersion(mPhoneInfo.getDeviceRomVersion());
            this.setOsVersion(mPhoneInfo.getDeviceOsVersion());
            this.setDeviceIp(mPhoneInfo.getDeviceIp());
            this.setDeviceManufacturer(mPhoneInfo.getDeviceManufacturer());

            // Add phone info errors.
            this.setDeviceSpecificErrors(mPhoneInfo.getErrors());
        } catch (Exception e) {
            Log.i(TAG, "Exception occurred while filling testResult with Internal Phone info. Error: " + e.getMessage());
        }
    }

    /**
     * Scans the latency list once for sum, min and max; the first element replaces both starting
     * extremes.
     */
    private void setTestResultLatencies() {
        try {
            // dummy value that checks if it is the default..
            Long minLatency = Long.MAX_VALUE;
            Long maxLatency = Long.MIN_VALUE;
            Long avgLatency = 0L;
            for (Long currLatency : getPacketLatencyList()) {
                avgLatency += (currLatency);
                if (currLatency < minLatency) {
                    minLatency = currLatency;
                }
                if (currLatency > maxLatency) {
                    maxLatency = currLatency;
                }
            }
            // An empty list would leave the starting extremes in place, so all three values become
            // -1 and a note goes into the test errors.
            if (getPacketLatencyList().size() == 0) {
                minLatency = -1L;
                maxLatency = -1L;
                avgLatency = -1L;
                getTestErrors().add("getAvgLatency has no values, using defaults");
            } else {
                // Integer division truncates: latencies 10, 15 and 21 sum to 46 and give an
                // average of 15.
                avgLatency = avgLatency / getPacketLatencyList().size();
            }
            Log.v(TAG, "setTestResultLatencies for SocketIO Test. Min Latency: " + String.valueOf(minLatency) + "Max Latency: " + String.valueOf(maxLatency) + "Avg Latency: " + String.valueOf(avgLatency));

            // Set all latency variables on the testResult at one time.
            this.setAverageLatencyInMilliseconds(avgLatency);
            this.setMinLatencyInMilliseconds(minLatency);
            this.setMaxLatencyInMilliseconds(maxLatency);
        } catch (Exception e) {
            // A failure, such as unboxing a null element, sets all three values to -1 and records
            // the message.
            Log.i(TAG, "getAvgLatency Exception: " + e.getMessage());
            getTestErrors().add("getAvgLatency Exception: " + e.getMessage());
            this.setAverageLatencyInMilliseconds(-1);
            this.setMinLatencyInMilliseconds(-1);
            this.setMaxLatencyInMilliseconds(-1);
        }
    }

    /**
     * Dropped is the sent list size minus the received list size. Duplicates in the received list
     * lower it and can make it negative: 10 sent and 12 received give -2. A null list lands in the
     * catch and yields -1.
     */
    private int calculateNumDroppedPackets(ArrayList<Integer> packetsReceived, ArrayList<Integer> packetsSent) {
        try {
            int numDroppedPackets = packetsSent.size() - packetsReceived.size();
            Log.v(TAG, "getNumDroppedPackets for SocketIO Test. Num Dropped Packets: " + String.valueOf(numDroppedPackets));
            return numDroppedPackets;
        } catch (Exception e) {
            getTestErrors().add("getNumDroppedPackets Exception: " + e.getMessage());
            Log.i(TAG, "getNumDroppedPackets Exception: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Counts each place where a received sequence number is smaller than the one before it: [1, 2,
     * 4, 3, 5] gives 1 and [5, 4, 3] gives 2. Starting from element 0 makes the first comparison
     * equal, so it never counts. An empty list makes get(0) throw, which yields -1 and an error
     * note.
     */
    private int calculateNumOutOfOrderPackets(ArrayList<Integer> packetsReceived, ArrayList<Integer> packetsSent) {
        try {
            int numPacketsOutOfOrder = 0;
            int previousNumber = packetsReceived.get(0);
            for (int currNumber : packetsReceived) {
                if (currNumber < previousNumber) {
                    numPacketsOutOfOrder += 1;
                }
                previousNumber = currNumber;
            }
            return numPacketsOutOfOrder;
        } catch (Exception e) {
            getTestErrors().add("getNumOutOfOrderPackets Exception: " + e.getMessage());
            Log.i(TAG, "getNumOutOfOrderPackets Exception: " + e.getMessage());
            return -1;
        }
    }

    // from 0.00 - 1.00
    private double getNumPacketsPassedPercentage() {
        try {
            double percentPassed;
            // Reads the stored dropped, malformed, received and sent values, so
            // setCalculatedValues must have set them first. A dropped count of -1 from an earlier
            // error goes to the division branch.
            int numDropped = getNumDroppedPackets();
            int numMalformed = getNumMalFormedPackets();

            if (numDropped == 0 && numMalformed == 0 && getNumPacketsReceived() > 0) {
                // since there are no dropped/malformed packets, and received more than 0 packets, it is a pass
                percentPassed = 1;
            } else {
                // Dropped packets are already missing from the received count: 100 sent, 90
                // received, 0 malformed give 90 / 100 = 0.9. The division is in double, so a sent
                // count of 0 yields NaN or Infinity rather than an exception; the catch does not run.
                percentPassed = (double) (getNumPacketsReceived() - numMalformed) / (double) getNumPacketsSent();
            }
            Log.v(TAG, "getNumPacketsPassedPercentage for SocketIO Test. Percent Passed: " + String.valueOf(percentPassed));
            return percentPassed;
        } catch (Exception e) {
            getTestErrors().add("getNumPacketsPassedPercentage Exception: " + e.getMessage());
            Log.i(TAG, "getNumPacketsPassedPercentage Exception: " + e.getMessage());
            return -1;
        }
    }

    // 1 - passed %
    private double getNumPacketsFailedPercentage() {
        try {
            // Uses the stored pass ratio rather than working it out again: 0.9 gives about 0.1 in
            // floating point, a pass ratio of -1 gives 2, and NaN stays NaN.
            double percentFailed = 1 - getPercentagePassed();
            Log.v(TAG, "getNumPacketsFailedPercentage for SocketIO Test. Percent Failed: " + String.valueOf(percentFailed));
            return percentFailed;
        } catch (Exception e) {
            getTestErrors().add("getNumPacketsFailedPercentage Exception: " + e.getMessage());
            Log.i(TAG, "getNumPacketsFailedPercentage Exception: " + e.getMessage());
            return -1;
        }

    }

}
