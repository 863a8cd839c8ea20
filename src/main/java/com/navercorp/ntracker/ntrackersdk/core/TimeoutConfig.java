package com.navercorp.ntracker.ntrackersdk.core;

public final class TimeoutConfig {
    /**
     * Default timeout of 5000 ms, i.e. 5 seconds.
     */
    public long timeoutMillis = 5000L;
}
