package com.navercorp.ntracker.ntrackersdk.core;

/**
 * Performs one HTTP request and returns its response. NTracker passes a DefaultCollectorFactory.
 */
public interface CollectorFactory {
    HttpResponse execute(HttpRequest request);
}
