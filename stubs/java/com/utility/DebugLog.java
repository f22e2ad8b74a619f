// Stand-in for the unavailable com.utility library (DebugLog), written from its callers in this app.
package com.utility;

import android.util.Log;

/**
 * Debug logging through android.util.Log. The tag is the simple name of the calling class.
 */
public class DebugLog {

    private static final String DEFAULT_TAG = "DebugLog";

    public static void logd(Object message) {
        Log.d(callerTag(), String.valueOf(message));
    }

    public static void loge(Object message) {
        if (message instanceof Throwable) {
            Log.e(callerTag(), String.valueOf(message), (Throwable) message);
        } else {
            Log.e(callerTag(), String.valueOf(message));
        }
    }

    /**
     * Index 0 is getStackTrace, 1 callerTag, 2 logd/loge, 3 the caller.
     */
    private static String callerTag() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length < 4) {
            return DEFAULT_TAG;
        }
        String className = trace[3].getClassName();
        int dot = className.lastIndexOf('.');
        String tag = dot >= 0 ? className.substring(dot + 1) : className;
        // Log tags longer than 23 characters are rejected on old Android versions.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }
}
