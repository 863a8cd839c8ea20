package com.navercorp.ntracker.ntrackersdk.core;

import android.util.Log;

public final class DebugLog {
    public static boolean enabled = false;

    /**
     * Always logs, regardless of enabled, under tag "NTracker.w".
     */
    public static void info(String msg) {
        Log.i("NTracker." + "w", msg);
    }

    /**
     * Logs under "NTracker.d0" only when enabled is true.
     */
    public static void debug(String msg) {
        if (enabled) {
            Log.d("NTracker." + "d0", msg);
        }
    }
}
