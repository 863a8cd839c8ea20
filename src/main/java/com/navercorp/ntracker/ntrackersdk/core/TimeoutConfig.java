package com.navercorp.ntracker.ntrackersdk.core;

public final class TimeoutConfig {
    /**
     * Default timeout of 5000 ms, i.e. 5 seconds.
     */
    public long timeoutMillis = 5000L;

    public void reset() {
        timeoutMillis = 5000L;
    }

    /**
     * Returns the current delay and doubles it for the next call.
     */
    public long forward() {
        long current = timeoutMillis;
        timeoutMillis = current * 2;
        return current;
    }
}
