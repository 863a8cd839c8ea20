package com.google.firebase.u;

/**
 * Marker for a library that consumes heartbeats; f_2 stores heartbeats only when one is registered.
 */
public interface g_2 {}
