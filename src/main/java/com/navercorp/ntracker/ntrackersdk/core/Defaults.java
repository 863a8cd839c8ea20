/*
 * Exposes one shared instance of a final class that has no members.
 */
package com.navercorp.ntracker.ntrackersdk.core;

public final class Defaults {
    public static final Defaults instance = new Defaults();
}
