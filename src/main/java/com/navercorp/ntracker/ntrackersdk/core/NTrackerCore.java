/*
 * Holds the process-wide tracker state: app and device identity, sampling bucket, session id,
 * common event parameters and the collector URL. init must run first, because getDeviceInfo,
 * getLoggingOptions and shouldSample throw until it has set their fields. fetchAppSetId and
 * updateAdid then add further ids to commonParams, from task listeners and a worker thread.
 * getParams and getHeaders supply the maps that events and requests read. commonParams and
 * extraParams are concurrent maps, so these writers and readers can work at the same time.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NTrackerCore {

    /**
     * Declared before the URL fields, so the instance exists when their initializers read
     * instance.production.
     */
    public static final NTrackerCore instance = new NTrackerCore();

    public final boolean production = true;

    /**
     * Both URLs read the same "ntracker.collector" system property, so when it is set both phases
     * use that one value.
     */
    public static final String collectorUrl = System.getProperty("ntracker.collector", instance.production
            ? "https://ad-collector.example/nlog/sdk/v1/"
            : "https://tracker-collector.example/nlog/sdk/v1/");

    public static final String stagingCollectorUrl = System.getProperty("ntracker.collector", instance.production
            ? "https://ad-collector-stg.example/nlog/sdk/v1/"
            : "https://tracker-collector-stg.example/nlog/sdk/v1/");

    public Context appContext;
    public String appId;
    public String corp;
    public String service;
    public String adid = "";
    public String deviceId = "";
    public String sessionId = "";
    public Phase phase = Phase.RELEASE;
    public String userAgent;

    public Set<? extends Option> loggingOptions;
    public SamplingConfig samplingInfo;
    public DeviceInfo deviceInfo;

    /**
     * Filled by init with ni and ssaid, then idfv and adid when those lookups finish;
     * ConcurrentHashMap rejects null values.
     */
    public final ConcurrentHashMap<String, Object> commonParams = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> extraParams = new ConcurrentHashMap<>();
    public final Session session = new Session();
    /**
     * Fixed at construction; resetSession builds the session id from it.
     */
    public final long startTimeMillis = System.currentTimeMillis();
    public long lastElapsedMillis = SystemClock.elapsedRealtime();
    public final AtomicInteger sendCount = new AtomicInteger(0);

    public final String connectionHeader = "Connection";
    public final String userAgentHeader = "User-Agent";

    public NTrackerCore() {
    }

    public Session getSession() {
        return session;
    }

    public Map<String, String> getHeaders() {
        return session.headerParamMap(this);
    }

    /**
     * Phase picks the base URL and the appId is appended directly; a null appId leaves the bare
     * base URL.
     */
    public String buildUrl() {
        String nlogUrl;
        switch (this.phase) {
            case DEBUG:
                nlogUrl = stagingCollectorUrl;
                break;
            case RELEASE:
                nlogUrl = collectorUrl;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        if (this.appId != null) {
            nlogUrl += this.appId;
        }

        return nlogUrl;
    }

    public synchronized Map<String, Object> getParams(boolean isCommon) {
        // true returns a new merged map in which commonParams entries win on duplicate keys; false
        // returns the live commonParams itself.
        return isCommon ? MapsKt.plus(extraParams, commonParams) : commonParams;
    }

    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = this.deviceInfo;
        if (deviceInfo != null) {
            return deviceInfo;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("deviceInfo");
            return null;
        }
    }

    public void init(Context context, String appID, Set loggingOption, Phase phase) {
        Intrinsics.checkNotNullParameter(appID, "appID");
        Intrinsics.checkNotNullParameter(loggingOption, "loggingOption");
        Intrinsics.checkNotNullParameter(phase, "phase");
        // Set first because the user agent below reads it through getDeviceInfo.
        this.deviceInfo = new DeviceInfo(context);
        this.appContext = context;
        this.appId = appID;
        this.corp = "external";
        this.service = "ntracker";
        this.loggingOptions = loggingOption;
        this.phase = phase;

        // Hash of the ANDROID_ID setting; an empty result is replaced by a fixed fallback text.
        String deviceId = Md5Util.md5(Settings.Secure.getString(context.getContentResolver(), "android_id"));
        if (deviceId.length() == 0) {
            deviceId = "CLIENT-ID_GENERATION-FAIL";
        }
        this.deviceId = deviceId;
        // sampling bucket taken from the last three hex digits of the device id
        int samplingBucket;
        if (deviceId.length() != 0) {
            try {
                // Example: an id ending in "0ff" gives 255 % 100 = 55, and one ending in "3e8"
                // gives 1000 % 100 = 0.
                samplingBucket = Integer.parseInt(StringsKt.takeLast(deviceId, 3), 16) % 100;
            } catch (RuntimeException exception) {
                // The fallback id ends in "AIL", which is not hex, so it lands here; with the
                // default rate of 100 a bucket of MAX_VALUE never passes shouldSample.
                samplingBucket = Integer.MAX_VALUE;
            }
        } else {
            samplingBucket = Integer.MAX_VALUE;
        }
        this.samplingInfo = new SamplingConfig(samplingBucket);
        this.userAgent = "nApps (Android " + getDeviceInfo().osVersion + "; " + Build.MANUFACTURER + " " + getDeviceInfo().model + "; " + appID + "; " + getDeviceInfo().appVersion + ")";
        this.commonParams.put("ni", this.deviceId);
        this.commonParams.put("ssaid", getDeviceInfo().androidId);
        // Runs last, so the send count and elapsed clock start from the end of init.
        resetSession();
    }

    // fetch appSetId and update commonParam["idfv"]
    public void fetchAppSetId(TrackerInitAction complete) {
        Intrinsics.checkNotNullParameter(complete, "complete");

        try {
            // AppSetIdClient requires play-services-appset
            Class.forName("com.google.android.gms.appset.AppSet");
        } catch (ClassNotFoundException e) {
            complete.invoke();
            return;
        }

        // complete runs exactly once on every path: missing class, Play services unavailable, task
        // success or task failure.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
            AppSetIdClient client = AppSet.getClient(appContext);
            Task appSetId = client.getAppSetIdInfo();
            appSetId.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object obj) {
                    AppSetIdInfo appSetIdInfo = (AppSetIdInfo) obj;
                    commonParams.put("idfv", appSetIdInfo.getId());
                    if (DebugLog.enabled) {
                        // SCOPE_APP is logged as APP. Any other scope is logged as DEVELOPER.
                        Log.i("NTracker.r", "appSetID is " + appSetIdInfo.getId() + " (scope: " + (appSetIdInfo.getScope() == AppSetIdInfo.SCOPE_APP ? "APP" : "DEVELOPER") + ")");
                    }
                    complete.invoke();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    if (DebugLog.enabled) {
                        Log.i("NTracker.r", "appSetID update failed.");
                    }
                    // Failure still runs complete, so the following startup step is not lost.
                    complete.invoke();
                }
            });
        } else {
            complete.invoke();
        }
    }

    public boolean shouldSample(String eventType) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        SamplingConfig samplingConfig = this.samplingInfo;
        if (samplingConfig != null) {
            Integer eventRate = samplingConfig.samplingInfos.get(eventType);
            // An unlisted event type gets rate 100. Example: bucket 55 with rate 30 and
            // samplingRate 100 compares 55 < 30, which is false, while bucket 20 passes.
            int rate = eventRate != null ? eventRate.intValue() : 100;
            return samplingConfig.deviceBucket < Math.min(rate, samplingConfig.samplingRate);
        }
        Intrinsics.throwUninitializedPropertyAccessException("samplingInfo");
        return false;
    }

    public void updateAdid() {
        // Returns here because AdvertisingIdProvider.getAdInfo throws when called on the main
        // thread.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            Log.e("NTracker.r", "'UpdateADID' Must be called from Worker Thread!!");
            return;
        }
        // With DISABLE_ADID, both adid and commonParams stay unchanged.
        if (!getLoggingOptions().contains(Option.DISABLE_ADID)) {
            AdvertisingIdProvider.AdInfo adInfo = AdvertisingIdProvider.getAdInfo(this.appContext);
            String id;
            if (adInfo != null) {
                id = adInfo.id;
            } else {
                id = null;
            }

            String adid;
            if (id != null) {
                adid = id;
            } else {
                // A missing id becomes empty, because commonParams cannot hold a null value.
                adid = "";
            }

            this.adid = adid;
            commonParams.put("adid", adid);
            if (DebugLog.enabled) {
                Log.d("NTracker.r", "ADID is " + this.adid);
            }
        }
    }

    public final Set<Option> getLoggingOptions() {
        Set<? extends Option> options = loggingOptions;
        if (options != null) {
            return (Set)options;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loggingOptions");
            return null;
        }
    }

    public void resetSession() {
        // Clears the send count and restarts the elapsed clock for the new session.
        this.sendCount.set(0);
        this.lastElapsedMillis = SystemClock.elapsedRealtime();
        // Start time in whole seconds, written in base 32.
        String startTimeInSeconds = Long.toString(this.startTimeMillis / 1000, 32);
        Intrinsics.checkNotNullExpressionValue(startTimeInSeconds, "toString(this, checkRadix(radix))");
        // Seconds since start, clamped to 33554431 (32^5 − 1, the largest five-digit base-32
        // value) and padded to five digits. Example: 100 s gives "34", then "00034", appended to
        // the start prefix.
        String diffCurrentTimeInSeconds = Long.toString(Math.min(Math.abs((System.currentTimeMillis() - this.startTimeMillis) / 1000), 33554431L), 32);
        Intrinsics.checkNotNullExpressionValue(diffCurrentTimeInSeconds, "toString(this, checkRadix(radix))");
        diffCurrentTimeInSeconds = StringsKt.padStart(diffCurrentTimeInSeconds, 5, '0');
        this.sessionId = startTimeInSeconds + diffCurrentTimeInSeconds;
    }

    /**
     * Returns the same singleton held in instance.
     */
    public static final class InstanceHolder {
        public static NTrackerCore getInstance() {
            return instance;
        }
    }

    public static final class Session {
        /**
         * A new map on each call, since HttpRequest adds Content-Type to the map it is given.
         */
        public Map<String, String> headerParamMap(NTrackerCore core) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put(core.userAgentHeader, core.userAgent);
            // Asks the server to close the connection after each request.
            headers.put(core.connectionHeader, "close");
            return headers;
        }
    }
}
