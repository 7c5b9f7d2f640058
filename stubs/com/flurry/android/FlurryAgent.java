// Stand-in for the Flurry analytics SDK, written from this app's calls; not the library's code.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Records each analytics call (to logcat and to {@link #calls()}); sends nothing. */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final List<String> CALLS = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession(" + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        record("onEndSession()");
    }

    public static void setReportLocation(boolean reportLocation) {
        record("setReportLocation(" + reportLocation + ")");
    }

    public static void onEvent(String eventId) {
        record("onEvent(" + eventId + ")");
    }

    /** Parameters are recorded sorted by key, e.g. "onEvent(Version, {Version=1.0})". */
    public static void onEvent(String eventId, Map<String, String> parameters) {
        Object params = parameters == null ? null : new TreeMap<String, String>(parameters);
        record("onEvent(" + eventId + ", " + params + ")");
    }

    /** The calls recorded so far, oldest first (a copy). */
    public static List<String> calls() {
        synchronized (CALLS) {
            return Collections.unmodifiableList(new ArrayList<String>(CALLS));
        }
    }

    /** Forgets the recorded calls (for tests). */
    public static void clearCalls() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
        }
        Log.i(TAG, call);
    }
}
