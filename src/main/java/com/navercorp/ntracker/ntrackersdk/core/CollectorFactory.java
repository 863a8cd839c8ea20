package com.navercorp.ntracker.ntrackersdk.core;

/**
 * Performs one HTTP request and returns its response. NTracker passes an HttpTransport.
 */
public interface CollectorFactory {
    HttpResponse createCollector(HttpRequest request);
}
