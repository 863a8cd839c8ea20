/*
 * Sends heartbeat events to baseUrl + "/heartbeat" and keeps the response body as sampling info in
 * shared preferences. In production mode, start() sends a single heartbeat on a new thread.
 * Otherwise it schedules sendHeartbeat on a Timer every 60 seconds, unless the
 * DISABLE_APP_LIFECYCLE option is set, and stop() cancels that timer. Each heartbeat builds one
 * Event, encodes it as a JSON array and posts it through httpClient with the session headers. On a
 * 2xx reply it commits the body under "NTracker_SamplingInfo", which NTrackerPrefs.getSamplingInfo
 * reads back.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;

/**
 * Sends a heartbeat to the collector every minute and stores the sampling info from the response.
 */
public final class HeartbeatScheduler {
    public final Context context;

    /**
     * Set only outside production; null before start() and after stop().
     */
    public Timer heartbeatTimer;

    public final String baseUrl;
    public final String heartbeatPath;
    public final CollectorFactory httpClient;

    public HeartbeatScheduler(
            Context context,
            String baseUrl,
            CollectorFactory httpClient
    ) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.heartbeatPath = "/heartbeat";
        this.httpClient = httpClient;
    }

    public final void start() {
        // In production, a single heartbeat is sent on a background thread.
        final NTrackerCore core = NTrackerCore.instance;
        // Production is checked before the disable option, so the one-off heartbeat is sent even
        // when DISABLE_APP_LIFECYCLE is set.
        if (core.production) {
            new Thread(() -> sendHeartbeatInBackground(this)).start();
            return;
        }

        if (core.getLoggingOptions().contains(Option.DISABLE_APP_LIFECYCLE)) {
            if (DebugLog.enabled) {
                Log.d("NTracker.m", "heartbeat collect disabled.");
            }
            return;
        }

        if (DebugLog.enabled) {
            Log.d("NTracker.m", "start heartbeat");
        }
        heartbeatTimer = new Timer();
        // First run after 100 ms, then every 60,000 ms at a fixed rate on the Timer's own thread.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 100, 60 * 1000);
    }

    public final void stop() {
        // No timer runs in production.
        final NTrackerCore core = NTrackerCore.instance;
        if (core.production) {
            return;
        }

        if (DebugLog.enabled) {
            Log.d("NTracker.m", "stop heartbeat");
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = null;
    }

    /**
     * Sends a heartbeat; run on a background thread.
     */
    public static final void sendHeartbeatInBackground(HeartbeatScheduler scheduler) {
        scheduler.sendHeartbeat();
    }

    public final void sendHeartbeat() {
        final NTrackerCore core = NTrackerCore.instance;
        // The count goes up before the network check, so skipped heartbeats are counted too.
        core.sendCount.incrementAndGet();

        boolean isNetworkAvailable = NetworkState.isConnected(context);
        if (isNetworkAvailable) {
            JSONArray events = new JSONArray();
            Event heartbeatEvent = new Event(
                    core,
                    MapsKt.mapOf(TuplesKt.to("type", "heartbeat"), TuplesKt.to("nlog_send_type", 1)),
                    null,
                    true,
                    true,
                    224
            );
            events.put(heartbeatEvent.toJson());
            String postBody = HttpRequest.encode(events);
            if (DebugLog.enabled) {
                Log.d("NTracker.m", "send heartbeat request: " + postBody);
            }

            Map<String, String> headers = core.getSession().headerParamMap(core);
            if (TextUtils.isEmpty(postBody)) {
                Log.e("NTracker.m", "heartbeat send failed : no data");
                return;
            }

            HttpRequest req = new HttpRequest(baseUrl, heartbeatPath, headers, postBody);
            // A null httpClient gives a null response, which leads to the plain failure log.
            // Success needs isDone() and a status whose hundreds digit is 2: 204 / 100 = 2 passes,
            // while 302 / 100 = 3 does not.
            HttpResponse response = httpClient != null ? httpClient.execute(req) : null;
            // 400 and 413 end a batch of events but are no heartbeat answer: only a 2xx body is
            // stored.
            if (response != null && response.isDone() && response.statusCode / 100 == 2) { // Sent successfully.
                if (DebugLog.enabled) {
                    Log.d("NTracker.m", "heartbeat send success!");
                }
                // A null body still counts as success, and the sampling info stored earlier is
                // then left unchanged.
                String responsePayload = response.responseBody;
                if (responsePayload != null) {
                    final SharedPreferences.Editor editor = NTrackerPrefs.sharedPreferences.edit();
                    editor.putString("NTracker_SamplingInfo", responsePayload);
                    // commit() writes synchronously on this background thread and replaces any
                    // earlier value.
                    editor.commit();
                }
                return;
            }

            if (response != null) {
                Log.e("NTracker.m", "heartbeat send failed : " + response.describe());
            } else {
                Log.e("NTracker.m", "heartbeat send failed");
            }
        } else {
            if (DebugLog.enabled) {
                Log.d("NTracker.m", "Network is not available. Skip heartbeat.");
            }
        }
    }

}
