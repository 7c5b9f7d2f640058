// Stand-in for the Crashlytics crash-reporting SDK, written from this app's calls; not the library's code.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records each call (to logcat and to {@link #calls()}); installs no crash handler, sends nothing. */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final List<String> CALLS = new ArrayList<String>();

    private Crashlytics() {
    }

    public static void start(Context context) {
        record("start()");
    }

    public static void setString(String key, String value) {
        record("setString(" + key + ", " + value + ")");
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
