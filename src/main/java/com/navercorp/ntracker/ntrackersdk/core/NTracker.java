/*
 * Public entry point of the tracker. Facade.initialize records the application context and its
 * SharedPreferences, validates the app ID, and initializes NTrackerCore. It then builds the static
 * instance, whose sender, heartbeat and dispatcher share one collector URL and factory, and starts
 * fetchAppSetId. logConversion and stop build event maps and queue them through offerEvent onto
 * the dispatcher's logChannel. Both check the static instance, so nothing is queued before a
 * successful initialize. stop also halts the heartbeat.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * 프로그래매틱 로깅을 위한 NTrackerExt SDK 클라이언트 클래스
 */
public final class NTracker {
    /**
     * Single facade object; initialize and stop are synchronized on it, so these two never
     * overlap.
     */
    public static final Facade facade = new Facade();
    public static final class Facade {
        private static final String TAG = "w";

        /**
         * Being synchronized, two concurrent calls cannot both see instance as null and build two
         * trackers.
         */
        public synchronized void initialize(Context context, String appID, Phase phase, Set<? extends Option> loggingOptions) {
            if (context == null) {
                Log.e("NTracker." + TAG, "NTracker initialize fail. Context is null.");
                return;
            }
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                return;
            }

            // The context and preferences are stored before the already-initialized check, so a
            // repeated call still refreshes them before it returns.
            NTrackerPrefs.appContext = applicationContext;
            NTrackerPrefs.sharedPreferences = applicationContext.getSharedPreferences("NTracker_SharedPreference", Context.MODE_PRIVATE);

            if (instance != null) {
                if (DebugLog.enabled) {
                    Log.d("NTracker." + TAG, "NTracker is already initialized.");
                }
                return;
            }

            // envName only feeds the version log line below.
            String envName = NTrackerCore.instance.production ? "external" : "internal";

            DebugLog.info("-- NTracker SDK Info ------------");
            DebugLog.info("- version : 2.0.0 (" + envName + ")");
            DebugLog.info("- appID :  " + appID + " (corp: external, service: ntracker)");
            String phaseString;
            // A null phase makes this switch throw NullPointerException. That happens, like the
            // default branch's exception, outside the try block, so it propagates to the caller.
            switch (phase) {
                case DEBUG:
                    phaseString = "debug";
                    break;
                case RELEASE:
                    phaseString = "release";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            DebugLog.info("- phase : " + phaseString);
            DebugLog.info("- network : " + "default");
            DebugLog.info("---------------------------------");

            // These two options are only logged here; the full set reaches the core through
            // core.init below.
            if (loggingOptions.contains(Option.DISABLE_APP_LIFECYCLE)) {
                if (DebugLog.enabled) {
                    Log.w("NTracker." + TAG, "DISABLE_APP_LIFECYCLE");
                }
            }
            if (loggingOptions.contains(Option.DISABLE_ADID)) {
                if (DebugLog.enabled) {
                    Log.w("NTracker." + TAG, "DISABLE_ADID");
                }
            }

            // Trim leading and trailing whitespace to check whether the ID is blank
            // Walks inward from both ends, treating any char <= ' ' (space and control chars) as
            // blank. For example, " \t\n" pushes startIndex past endIndex and yields an empty
            // substring.
            boolean startFound = false;
            int startIndex = 0;
            // appID must be non-null; calling length() on null throws before any validation
            // message is logged.
            int endIndex = appID.length() - 1;
            while (startIndex <= endIndex) {
                // Until the first non-blank character is found, this tests the start; afterwards
                // it tests the end. For "  ab " startIndex moves from 0 to 2, then endIndex moves
                // from 4 to 3 and stops at 'b', leaving "ab".
                boolean matchLike = appID.charAt(startFound ? endIndex : startIndex) <= ' ';

                if (!startFound) {
                    if (!matchLike) {
                        startFound = true;
                    } else {
                        startIndex++;
                    }
                } else {
                    if (!matchLike) {
                        break;
                    }
                    endIndex--;
                }
            }

            if (appID.subSequence(startIndex, endIndex + 1).toString().length() == 0) {
                Log.e("NTracker." + TAG, "NTracker initialize fail. Service ID is invalid.");
                return;
            }
            if (appID.length() == 0) {
                Log.e("NTracker." + TAG, "NTracker initialize fail. Service ID is empty.");
                return;
            }
            // The length is counted in UTF-16 chars of the untrimmed ID, so surrounding whitespace
            // counts toward the 100.
            if (appID.length() > 100) {
                Log.e("NTracker." + TAG, "NTracker initialize fail. Service ID exceeds 100 characters.");
                return;
            }

            try {
                NTrackerCore core = NTrackerCore.instance;

                // The core is initialized first; the NTracker constructor then asks NTrackerCore
                // for the collector URL.
                core.init(applicationContext, appID, loggingOptions, phase);
                instance = new NTracker(applicationContext, new DefaultCollectorFactory());

                core.fetchAppSetId(new TrackerInitAction(applicationContext, core));

            } catch (Exception e) {
                String message = "NTracker initialization is failed. : " + e.getMessage();
                Log.e("NTracker." + TAG, message);
                // Clearing instance keeps isInitialized false, so a later initialize call can try
                // again.
                instance = null;
            }

        }

        public synchronized void stop(final String activityName) {
            String message = "STOP NTracker : activity=" + activityName;
            if (DebugLog.enabled) {
                Log.i("NTracker." + TAG, message);
            }

            isInitialized();

            try {
                NTrackerCore core = NTrackerCore.instance;

                // The one-time first-ADID conversion is only attempted when the core reports
                // production.
                if (core.production) {
                    trackFirstAdid();
                }

                core.getLoggingOptions().contains(Option.COLLECT_IAB);

                // session_end is queued only when sampling admits it and DISABLE_APP_LIFECYCLE is
                // absent.
                if (!core.shouldSample("session_end")) {
                    // skip session_end
                } else if (core.getLoggingOptions().contains(Option.DISABLE_APP_LIFECYCLE)) {
                    // skip session_end
                } else {
                    // Whole seconds since core.lastElapsedMillis on the monotonic clock,
                    // truncated; for example 12,999 ms gives 12.
                    long millis = SystemClock.elapsedRealtime() - core.lastElapsedMillis;
                    long duration = millis / 1000;
                    NTracker tracker = instance;
                    if (tracker != null) {
                        int heartbeatCount = core.sendCount.get();
                        Map<String, Object> params = MapsKt.mapOf(
                                TuplesKt.to("type", "session_end"),
                                TuplesKt.to("nlog_send_type", 1),
                                TuplesKt.to("heartbeat_cnt", heartbeatCount),
                                TuplesKt.to("session_duration", duration),
                                TuplesKt.to("screen_name", activityName));
                        // The event is only queued here; delivery happens later through the
                        // dispatcher.
                        offerEvent(tracker, new Event(core, params, null, false, false, 252));
                    }
                }

                // The heartbeat stops even when session_end was skipped, but not if an earlier
                // step in the try block threw.
                if (instance != null) {
                    instance.heartbeat.stop();
                }

            } catch (Exception e) {
                Log.e("NTracker." + TAG, "failed to stop NTracker. ", e);
            }

            if (DebugLog.enabled) {
                Log.i("NTracker." + TAG, "NTracker is stopped.");
            }
        }

        /**
         * Gates the DebugLog-guarded debug, info and warning output; Log.e calls are not gated by
         * this flag.
         */
        public void enableLog(boolean enabled) {
            DebugLog.enabled = enabled;
        }

        public static boolean isInitialized() {
            return instance != null;
        }

        public static void trackFirstAdid() {
            // Requires initialize to have set NTrackerPrefs.sharedPreferences. The persisted flag
            // limits this conversion to once per app data, until preferences are cleared.
            if (NTrackerPrefs.sharedPreferences.getBoolean("NTracker_ADID_Collected", false)) return;   // Already collected

            // The flag is written only when an ADID exists, so later stop calls keep trying until
            // one is available.
            if (NTrackerCore.instance.adid.length() > 0) {
                logConversion("app_first_adid", null);
                SharedPreferences.Editor editor = NTrackerPrefs.sharedPreferences.edit();
                editor.putBoolean("NTracker_ADID_Collected", true);
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        /**
         * Sends a custom conversion event.
         * @param eventName The conversion type.
         * @param params User custom params.
         */
        public static void logConversion(final String eventName, final Map<String, Object> params) {
            if (!isInitialized()) {
                String message = "NTrackerExt not initialized, failed to send Log. (" + eventName + ")";
                Log.e("NTracker." + TAG, message);
                return;
            }

            NTrackerCore core = NTrackerCore.instance;

            // Sampling is decided per event name, for example "app_first_adid".
            if (!core.shouldSample(eventName)) {
                // skip log
                return;
            }

            String gfaClickId = NTrackerPrefs.sharedPreferences.getString("NTracker_GFA_Click_ID", null);
            String saClickId = NTrackerPrefs.sharedPreferences.getString("NTracker_SA_Click_ID", null);

            Map<String, String> attributionInfo
                    = null;
            // Each click ID is included only when it is non-null and non-empty. For example, gfa
            // "abc" with sa "" yields {gfa_click_id=abc}, and two blanks yield no attribution_info
            // at all.
            if ((gfaClickId != null ? gfaClickId.length() == 0 : true) == false ||
                    (saClickId != null ? saClickId.length() == 0 : true) == false) {
                attributionInfo = MapsKt.toMap(CollectionsKt.listOfNotNull(
                        (gfaClickId != null ? gfaClickId.length() == 0 : true) == false ?
                                TuplesKt.to("gfa_click_id", gfaClickId) : null,
                        (saClickId != null ? saClickId.length() == 0 : true) == false ?
                                TuplesKt.to("sa_click_id", saClickId) : null
                ));
            }

            // listOfNotNull drops the attribution pair when it is null, and evt_key is a fresh
            // lowercase UUID for each call.
            Map<String, Object> eventParams = MapsKt.toMap(CollectionsKt.listOfNotNull(
                    TuplesKt.to("evt_ts", System.currentTimeMillis()),
                    TuplesKt.to("evt_key", UUID.randomUUID().toString().toLowerCase(Locale.ROOT)),
                    TuplesKt.to("evt_source", "ntracker"),
                    TuplesKt.to("type", "custom.conversion"),
                    TuplesKt.to("conv_type", eventName),
                    ((attributionInfo != null ? attributionInfo.isEmpty() : true)) ? null :
                            TuplesKt.to("attribution_info", attributionInfo)
            ));

            Map<String, Object> nparams;
            if (params != null) {
                // With Kotlin's plus, entries of the right-hand map win on duplicate keys, so SDK
                // fields such as type or evt_ts override caller params of the same name.
                nparams = MapsKt.plus(params, eventParams);
            } else {
                nparams = eventParams;
            }
            Map<String, String> alternate = MapsKt.mapOf(TuplesKt.to("na.site_id", core.appId));
            Event log = new Event(core, nparams, alternate, false, false, 248);

            // instance is read once into a local so that the null check and the offer use the same
            // tracker.
            NTracker tracker = instance;
            if (tracker != null) {
                offerEvent(tracker, log);
            }
        }
    }

    public final HeartbeatScheduler heartbeat;
    public final PrimaryCollector sender;
    public final EventDispatcher dispatcher;

    public static NTracker instance;

    /**
     * A failing offer is logged and not rethrown, so that event is dropped.
     */
    public static void offerEvent(NTracker tracker, Event event) {
        try {
            tracker.dispatcher.logChannel.offer(event);

        } catch (Exception e) {
            Log.e("NTracker." + Facade.TAG, "failed to offer event to dispatcher.", e);
        }
    }

    /**
     * The sender, heartbeat and dispatcher all use the same URL and collector factory; the
     * dispatcher forwards to this sender.
     */
    public NTracker(Context context, CollectorFactory collectorFactory) {
        final String serverUrl = NTrackerCore.InstanceHolder.getInstance().buildUrl();

        DebugLog.info("using collector " + serverUrl);

        sender = new PrimaryCollector(context, serverUrl, collectorFactory);
        heartbeat = new HeartbeatScheduler(context, serverUrl, collectorFactory);
        dispatcher = new EventDispatcher(context, sender);
    }
}
