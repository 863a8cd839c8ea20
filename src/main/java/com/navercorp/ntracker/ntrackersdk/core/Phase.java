/*
 * Build phase given to initialize and logged as debug or release.
 */
package com.navercorp.ntracker.ntrackersdk.core;

public enum Phase {
    DEBUG,
    RELEASE
}
