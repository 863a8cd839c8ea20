/*
 * Wraps android.util.Log and puts "NTracker." in front of every tag. debug and d write only while
 * the static enabled flag is true; info, e and w write whatever its value.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.util.Log;

public final class DebugLog {
    /**
     * Other classes also read this flag directly before their own Log.d calls, so switching it on
     * turns on their debug output too.
     */
    public static boolean enabled = false;

    public static void info(String msg) {
        Log.i("NTracker." + "w", msg);
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d("NTracker." + "d0", msg);
        }
    }

    /**
     * Logs under "NTracker." + tag only when enabled is true.
     */
    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d("NTracker." + tag, msg);
        }
    }

    /**
     * Always logs, regardless of enabled.
     */
    public static void e(String tag, String msg) {
        Log.e("NTracker." + tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w("NTracker." + tag, msg, tr);
    }
}
