/*
 * Gathers facts about the Android device it runs on (IP address, carrier, connection type, model,
 * maker, OS and ROM versions, a root check) and exposes them for reporting. The constructor runs
 * each private probe once and stores its result in a field, while the IP and connection getters
 * re-run their probes on each call. Every probe catches its own exceptions, stores a placeholder
 * text and appends a message to a lazily created error list, so construction continues past a
 * failing probe. One shared instance is held statically through getInstance and clearInstance, and
 * getPhoneInfoAsKeyValueMap turns that instance into labelled pairs through Gson.
 */
package comTest.example.mobile.analytics.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import comTest.example.mobile.analytics.models.KeyValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class PhoneInfo {
    private transient String TAG = PhoneInfo.class.getSimpleName();

    private transient long mTotalInternalStorage;
    @SerializedName("Total Internal Storage")
    private String mTotalInternalStorageStr;
    private transient long mTotalExternalStorage;
    @SerializedName("Total External Storage")
    private String mTotalExternalStorageStr;
    @SerializedName("Total RAM")
    private String mTotalRamStr;
    private transient long mTotalRam;

    @SerializedName("Is External Storage Read-Only")
    private boolean mIsExternalStorageReadOnly;
    @SerializedName("Is External Storage Available")
    private boolean mIsExternalStorageAvailable;

    private transient long mAvailableInternalStorage;
    @SerializedName("Available Internal Storage")
    private String mAvailableInternalStorageStr;
    private transient long mAvailableExternalStorage;
    @SerializedName("Available External Storage")
    private String mAvailableExternalStorageStr;

    @SerializedName("Is Device Rooted")
    private boolean mIsDeviceRooted;
    /**
     * Set as a side effect of getMyIpAddress and holds the address that probe last matched; it
     * stays null if no address ever matched.
     */
    private transient InetAddress mDeviceInetAddress;
    @SerializedName("Has Internet Connection")
    private boolean mIsConnectedToInternet;
    @SerializedName("Model")
    private String mDeviceModel;
    @SerializedName("Manufacturer")
    private String mDeviceManufacturer;
    @SerializedName("Carrier")
    private String mDeviceCarrier;
    @SerializedName("Internet Provider")
    private String mDeviceInternetProvider;
    @SerializedName("OS Version")
    private String mDeviceOsVersion;
    @SerializedName("ROM Version")
    private String mDeviceRomVersion;
    @SerializedName("IP Address")
    private String mDeviceIp;
    /**
     * Transient, so recorded errors never appear in the serialized pairs; created on first use by
     * getErrors.
     */
    private transient ArrayList<String> mErrors;
    private transient Context mContext;
    private transient Gson mGson;
    /**
     * Holds the shared instance handed out by getInstance; Gson ignores static fields, so it is
     * not serialized itself.
     */
    private static transient PhoneInfo mPhoneInfo;

    /**
     * Singleton Constructor
     */
    public PhoneInfo(Context pContext) {
        // The context must be assigned before the probes run, because the carrier and
        // internet-provider probes read it.
        this.mContext = pContext;
        //Setting Definitive Info On Creation
        this.setDeviceIp(this.getMyIpAddress());
        this.setDeviceCarrier(this.getMyCarrier());
        this.setDeviceInternetProvider(this.getMyInternetProvider());
        this.setDeviceModel(this.getMyDeviceModel());
        this.setDeviceOsVersion(this.getMyOsVersion());
        // The ROM-version probe and the root probe below start external processes, so construction
        // waits on them.
        this.setDeviceRomVersion(this.getMyRomVersion());
        this.setIsDeviceRooted(this.getIsMyPhoneRooted());
        this.setDeviceManufacturer(this.getMyDeviceManufacturer());
    }

    //Public Getters and Setters for Information
    public String getDeviceIp() {
        // Re-runs the probe on each call, so the result reflects the current interfaces and also
        // refreshes mDeviceInetAddress.
        this.setDeviceIp(this.getMyIpAddress());
        return mDeviceIp;
    }

    /**
     * Returns whatever the most recent IP probe stored, with no new lookup.
     */
    public InetAddress getDeviceInetAddress() {
        return this.mDeviceInetAddress;
    }

    private void setDeviceIp(String pDeviceIp) {
        mDeviceIp = pDeviceIp;
    }

    public String getDeviceOsVersion() {
        return mDeviceOsVersion;
    }

    private void setDeviceOsVersion(String pDeviceOsVersion) {
        mDeviceOsVersion = pDeviceOsVersion;
    }

    public String getDeviceCarrier() {
        return mDeviceCarrier;
    }

    private void setDeviceCarrier(String pDeviceCarrier) {
        mDeviceCarrier = pDeviceCarrier;
    }

    public String getDeviceInternetProvider() {
        // Re-running the probe also updates mIsConnectedToInternet as a side effect.
        this.setDeviceInternetProvider(this.getMyInternetProvider());
        return mDeviceInternetProvider;
    }

    private void setDeviceInternetProvider(String pNewInternetProvider) {
        mDeviceInternetProvider = pNewInternetProvider;
    }

    public String getDeviceRomVersion() {
        return mDeviceRomVersion;
    }

    private void setDeviceRomVersion(String pRomVersion) {
        mDeviceRomVersion = pRomVersion;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    private void setDeviceModel(String mDeviceModel) {
        this.mDeviceModel = mDeviceModel;
    }

    public String getDeviceManufacturer() {
        return mDeviceManufacturer;
    }

    private void setDeviceManufacturer(String mDeviceManufacturer) {
        this.mDeviceManufacturer = mDeviceManufacturer;
    }

    public ArrayList<String> getErrors() {
        // Lazy creation also covers a prior setErrors(null), so callers can always add to the
        // returned list.
        if (this.mErrors == null) {
            this.mErrors = new ArrayList<String>();
        }
        return this.mErrors;
    }

    public void setErrors(ArrayList<String> pErrors) {
        this.mErrors = pErrors;
    }

    public boolean getIsDeviceRooted() {
        return mIsDeviceRooted;
    }

    private void setIsDeviceRooted(boolean pIsRooted) {
        this.mIsDeviceRooted = pIsRooted;
    }

    /**
     * Reflects the most recent getMyInternetProvider run, either at construction or in
     * getDeviceInternetProvider.
     */
    public boolean getIsConnectedToInternet() {
        return this.mIsConnectedToInternet;
    }

    private void setIsConnectedToInternet(boolean pIsConnectedToInternet) {
        this.mIsConnectedToInternet = pIsConnectedToInternet;
    }

    private Gson getGson() {
        // One Gson built from getGsonBuilder is cached and reused by later calls.
        if (mGson == null) {
            mGson = getGsonBuilder().create();
        }
        return mGson;
    }

    //Returns the singleton's serialized device information as key/value pairs
    public ArrayList<KeyValue> getPhoneInfoAsKeyValueMap() {
        ArrayList<KeyValue> phoneDetailAsMap = new ArrayList<KeyValue>();
        try {
            // Serializes the static singleton, not necessarily this object. Gson by default leaves
            // out transient fields and fields that are still null, so those produce no pair.
            String asJson = this.getGson().toJson(PhoneInfo.mPhoneInfo, new TypeToken<PhoneInfo>() {
            }.getType());
            Type hashType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // Reading the JSON back as a map of strings turns boolean fields into "true" or
            // "false" text; pair order follows HashMap iteration, not field order.
            HashMap<String, String> phoneAsHash = this.getGson().fromJson(asJson, hashType);
            Iterator it = phoneAsHash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                KeyValue pair = new KeyValue();
                pair.setKey(pairs.getKey());
                pair.setValue(pairs.getValue());
                phoneDetailAsMap.add(pair);
            }
        } catch (Exception e) {
            // On failure, the pairs collected so far are returned and the message is recorded.
            Log.i(this.TAG, e.toString());
            this.getErrors().add("Had Error Getting PhoneInfo as a HashMap: " + e.getMessage());
        }
        return phoneDetailAsMap;
    }

    /**
     * Singleton getInstance method
     */
    public static PhoneInfo getInstance(Context pContext) {

        // The first call builds the instance and runs every probe; later calls keep the cached
        // values and only swap the context that later probe re-runs will use.
        if (mPhoneInfo == null) {
            mPhoneInfo = new PhoneInfo(pContext);
        } else {
            mPhoneInfo.mContext = pContext;
        }

        return mPhoneInfo;
    }

    /**
     * Nullifies Singleton
     */
    public static void clearInstance() {
        // After clearing, the next getInstance builds a new instance and runs every probe again.
        if (mPhoneInfo != null) {
            mPhoneInfo = null;
        }
    }

    //Method to Get the last non-loopback IPv4 address of the device's network interfaces
    private String getMyIpAddress() {

        //Storage for the IP
        String ip = "";
        //Try Getting IP
        try {
            //Get All Network Interfaces
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

            //Iterate through Network Interfaces
            while (en.hasMoreElements()) {

                NetworkInterface intf = en.nextElement();

                //Get List of IP addresses from interface
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                //Iterate through IP addresses on interface
                while (enumIpAddr.hasMoreElements()) {

                    //Get specific IP address
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // Each non-loopback IPv4 address overwrites the previous one, so the last
                    // match in enumeration order wins; with no match the result stays the empty
                    // string.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        this.mDeviceInetAddress = inetAddress;
                    }

                }

            }
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            // Any exception replaces a partly found address with this placeholder text.
            ip = "Error Didn't Get IP";
            this.getErrors().add("Had Error Getting IP of Device: " + e.getMessage());
        }
        return ip;
    }

    //Method to get info on the current Android Version (e.g. 4.1)
    private String getMyOsVersion() {

        String mOSVersion = "";
        try {
            mOSVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            mOSVersion = "Error Didn't Get Version";
            this.getErrors().add("Had Error Getting Build Version of Device: " + e.getMessage());
        }
        return mOSVersion;
    }

    //Method to get info on the current Carrier (AT&T/Orange/NTT/etc.)
    private String getMyCarrier() {

        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
            // An empty or null operator name is reported as "None".
            if (carrierName == null || carrierName.compareTo("") == 0) {
                carrierName = "None";
            }
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            carrierName = "Error Didn't Get Carrier Name";
            this.getErrors().add("Had Error Getting Carrier of Device: " + e.getMessage());
        }

        return carrierName;
    }

    //Method to get info on the current Internet connection (Wi-Fi, 4G, 3G, etc.)
    private String getMyInternetProvider() {

        String connectedProvider = "Unknown";
        boolean mobileConnected = false;
        boolean wifiConnected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo can return null for a network type the device lacks, so each result
            // is checked before use.
            if (mMobile != null) {
                mMobile.isAvailable();
                mobileConnected = mMobile.isConnected();
            }
            if (mWifi != null) {
                mWifi.isAvailable();
                wifiConnected = mWifi.isConnected();
            }
            // The four branches cover every combination: mobile alone reports the network subtype
            // name, both connected reports "Wi-Fi*", Wi-Fi alone "Wi-Fi", and neither "No
            // Internet" with the flag cleared.
            if (mobileConnected && !wifiConnected) {
                connectedProvider = mMobile.getSubtypeName();
                this.setIsConnectedToInternet(true);
            } else if (mobileConnected && wifiConnected) {
                connectedProvider = "Wi-Fi*";
                this.setIsConnectedToInternet(true);
            } else if (!mobileConnected && wifiConnected) {
                connectedProvider = "Wi-Fi";
                this.setIsConnectedToInternet(true);
            } else if (!mobileConnected && !wifiConnected) {
                connectedProvider = "No Internet";
                this.setIsConnectedToInternet(false);
            }
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            connectedProvider = "Error Didn't Get Internet Provider";
            this.getErrors().add("Had Error Getting Internet Provider of Device: " + e.getMessage());
        }
        return connectedProvider;
    }

    //Method to check whether the device appears to be rooted
    private boolean getIsMyPhoneRooted() {

        boolean isRooted = false;
        try {
            String buildTags = android.os.Build.TAGS;
            // The three checks only ever set the flag, never reset it, so any one signal marks the
            // device rooted; an exception keeps whatever was found before it.
            if (buildTags != null && buildTags.contains("test-keys")) {
                isRooted = true;
            }
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                isRooted = true;
            }

            // The lookup tool may run and find nothing; only a path it prints marks the device rooted.
            ArrayList<String> suPaths = this.executeCommand(SHELL_CMD.check_su_binary);
            // A null list means the lookup could not start or its output failed to read; both are
            // treated like an empty result.
            if (suPaths != null && !suPaths.isEmpty()) {
                isRooted = true;
            }
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            this.getErrors().add("Had Error Checking if Device was Rooted: " + e.getMessage());
        }
        return isRooted;
    }

    //Method to get info on the current ROM version (4.0.4.3 UBUNTU CDMA/etc.)
    private String getMyRomVersion() {

        String text = "";
        BufferedReader input = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.modversion");
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is kept; with no output readLine returns null, so the
            // field stays null and Gson leaves it out.
            text = input.readLine();
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            text = "Error Didn't Get ROM Version";
            this.getErrors().add("Had Error Getting ROM Version of Device: " + e.getMessage());
        } finally {
            // The reader is closed and the process destroyed here so both are released even when
            // reading fails.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    Log.i(this.TAG, "Exception while closing InputStream: " + ex.getMessage());
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return text;
    }

    //Method to get info on the running device's model (Galaxy S3/LG Optimus L9/HTC One XL/etc.)
    private String getMyDeviceModel() {

        String model = "";
        try {
            model = android.os.Build.MODEL;
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            model = "Error Didn't Get DeviceModel";
            this.getErrors().add("Had Error Getting Device Model: " + e.getMessage());
        }
        return model;
    }

    //Method to get info on the running device's Manufacturer (Samsung/Htc/LG/etc.)
    private String getMyDeviceManufacturer() {

        String manufacturer = "";
        try {
            manufacturer = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            Log.i(this.TAG, e.toString());
            manufacturer = "Error Didn't Get Device Manufacturer";
            this.getErrors().add("Had Error Getting Device Manufacturer: " + e.getMessage());
        }
        return manufacturer;
    }

    //Format The Size into KB or MB
    public String formatSize(long v) {
        String formatted = null;
        // Divides by 1024 at most twice. Example: 1234567890 becomes 1205632 after the first
        // division (KB), then 1177 (MB). Values under 1024 get no unit, so 512 stays "512".
        if (v >= 1024) {
            formatted = "KB";
            v /= 1024;
            if (v >= 1024) {
                formatted = "MB";
                v /= 1024;
            }
        }

        StringBuilder s = new StringBuilder(Long.toString(v));

        // Inserts commas every three digits from the right: for "1177", i starts at 1, giving
        // "1,177", then i drops to -2 and the loop ends.
        int i = s.length() - 3;
        while (i > 0) {
            s.insert(i, ',');
            i -= 3;
        }
        if (formatted != null) {
            s.append(formatted);
        }
        return s.toString();
    }

    //Method to Get a Terminal Command to Execute (for other methods)
    public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process process = null;
        try {
            // The argument array runs the binary directly, without a shell; failure to start
            // returns null rather than an empty list.
            process = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception e) {
            return null;
        }
        new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            // Reads standard output until the process closes it. An empty list means the command
            // printed nothing, which callers treat differently from null.
            while ((line = in.readLine()) != null) {
                Log.d(TAG, "--> Line received: " + line);
                fullResponse.add(line);
            }
        } catch (Exception e) {
            // A read error also yields null, discarding any lines already collected.
            return null;
        } finally {
            // Ends the process and closes its streams, whether or not its output was read.
            process.destroy();
        }
        Log.d(TAG, "--> Full response was: " + fullResponse);

        return fullResponse;
    }

    /**
     * Static, so other code can build a Gson with the same Date handling; only Date
     * deserialization is customized.
     */
    public static GsonBuilder getGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A new format object per call means no SimpleDateFormat is shared between calls.
                // kk is the 1–24 hour field, and text is read in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                dateFormat.setTimeZone(TimeZone.getDefault());

                String date = json.getAsJsonPrimitive().getAsString();
                try {
                    return dateFormat.parse(date);
                } catch (ParseException e) {
                    // A ParseException is wrapped in an unchecked exception, so a malformed date
                    // aborts the whole Gson parse.
                    throw new RuntimeException(e);
                }
            }
        });
        return gsonBuilder;
    }

    //List of Shell Commands to Return Info Needed
    public enum SHELL_CMD {
        /**
         * The array is passed to exec as program and argument: the lookup tool and the name it
         * searches for.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"}),
        ;

        String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }
}
