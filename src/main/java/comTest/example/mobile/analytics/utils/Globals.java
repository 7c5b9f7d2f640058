/*
 * Shared string constants: event ids for the two tests, a log tag prefix, result and error keys,
 * metadata key names, the preferences key for the already-ran flag, column names of reported
 * result fields and field names of Socket.IO JSON messages.
 */
package comTest.example.mobile.analytics.utils;

public class Globals {

    /**
     * Appended to the event name prefix in DualTestClient.sendTestResultToServer, giving event
     * names ending in .socketio and .udp.
     */
    public final static String SOCKET_IO_EVENT = "socketio";
    public final static String UDP_EVENT = "udp";
    /**
     * The same literal that starts DualTestClient's log tag.
     */
    public static final String SEARCHABLE = "ma_log_";
    public final static String TEST_RESULT = "testResult";
    public final static String TEST_ERRORS = "testErrors";
    public final static String DEVICE_ERRORS = "deviceErrors";
    public static final String FLURRY_API_META_DATA_KEY_PRD = "FLURRY_API_KEY_PRD";
    public static final String FLURRY_API_META_DATA_KEY_DEV = "FLURRY_API_KEY_DEV";
    /**
     * Key of the boolean that DualTestClient reads in needsToRunTest and sets true after
     * reporting; changing the string makes devices that already ran the test run it again, since a
     * missing key reads as false.
     */
    public static final String SHARED_PREF_ALREADY_RAN_TEST = "prefAlreadyRanTest_v2";

    /**
     * Column names for the fields of a reported test result, grouped so they are referenced as
     * Globals.ColumnNames.
     */
    public static class ColumnNames {
        public static final String TEST_PROTOCOL = "Test_Protocol";
        public static final String NUM_SENT_PACKETS = "Num_Sent_Packets";
        public static final String NUM_RECEIVED_PACKETS = "Num_Received_Packets";
        public static final String NUM_MALFORMED_PACKETS = "Num_Malformed_Packets";
        public static final String NUM_DROPPED_PACKETS = "Num_Dropped_Packets";
        public static final String NUM_Out_Of_Order_PACKETS = "Num_Out_Of_Order_Packets";
        public static final String DUPLICATE_PACKET_RECEIVED_COUNT = "Duplicate_Packet_Received_Count";
        public static final String ECHO_RETRIES = "Packet_Retry_Count";
        public static final String RETRIES_FAILED = "Retries_Failed";
        public static final String OS_VERSION = "OS_Version";
        public static final String IS_ROOTED = "Is_Rooted";
        public static final String DEVICE_IP = "Device_IP";
        public static final String ROM_VERSION  = "Rom_Version";
        public static final String CARRIER  = "Carrier";
        public static final String TEST_RESULT  = "Test_Result";
        public static final String DELAY_USED  = "Delay_Used";
        public static final String DEVICE_MODEL  = "Device_Model";
        public static final String DEVICE_MANUFACTURER  = "Device_Manufacturer";
        public static final String AVG_LATENCY  = "Avg_Latency";
        public static final String MIN_LATENCY  = "Min_Latency";
        public static final String MAX_LATENCY  = "Max_Latency";
        public static final String PACKET_SIZE  = "Packet_Size";
        public static final String START_TIMESTAMP_OF_TEST  = "Start_Timestamp_Of_Test";
        public static final String END_TIMESTAMP_OF_TEST  = "End_Timestamp_Of_Test";
        public static final String PERCENT_PASSED  = "Percent_Passed";
        public static final String PERCENT_FAILED  = "Percent_Failed";
        public static final String TEST_HAD_ERRORS  = "Test_Had_Errors";
        public static final String TEST_HAD_INTERNET  = "Test_Had_Internet";
        public static final String TOTAL_TEST_TIME  = "Total_Test_Time";
        public static final String CONNECTION_TYPE  = "Connection_Type";
        public static final String TEST_ERRORS  = "Test_Errors";
        public static final String INFO_RETRIEVAL_ERRORS  = "Info_Retrieval_Errors";
        public static final String DOUBLE_RETRIES  = "Double_Retries";
        public static final String SINGLE_RETRIES  = "Single_Retries";
        public static final String TOTAL_PACKETS_SENT  = "Total_Packets_Sent";
    }

    /**
     * Field names for the content, id and timestamp of a Socket.IO JSON message.
     */
    public static final String SOCKET_IO_JSON_CONTENT = "content";
    public static final String SOCKET_IO_JSON_ID = "id";
    public static final String SOCKET_IO_JSON_TIMESTAMP = "ts";


}
