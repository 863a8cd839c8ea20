/*
 * Builds the JSON log payload for one tracked event and its UTF-8 bytes. A constructor records the
 * event map, optional service tags, send flags and optional overrides, and stamps the creation
 * time. toJson merges these with the shared NTrackerCore settings, user parameters and device info
 * into one object whose "evts" array holds the single event. It also gives the event a sequence
 * number from a counter shared by all events. toBytes serializes that object, and returns null
 * when toJson fails.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Event {
    /**
     * Shared across all events: each event draws its number here once, and toJson restarts the
     * counter after it reaches 99999.
     */
    public static final AtomicInteger eventCounter = new AtomicInteger();

    /**
     * Built when the class is first loaded and reads NTrackerCore.instance, so that instance must
     * be set before any Event is used, or class initialization throws.
     */
    public static final JSONObject TOOL_INFO = new JSONObject(MapsKt.mapOf(
            TuplesKt.to("name", NTrackerCore.instance.production ? "nlog-sdk-ext-ad" : "nlog-sdk"),
            TuplesKt.to("ver", "2.0.0")
    ));

    public final NTrackerCore nTrackerCore;

    public final Map<String, ?> event;

    public final Map<String, Object> svcTags;
    public final boolean shouldSend;
    public final boolean useRawSessionId;

    public final String appIdOverride;
    public final String corpOverride;
    public final String serviceOverride;

    public final long timestamp;

    // 이벤트 발생 순번 (by SDK)
    public int eventIndex = -1;

    // mask 비트가 켜진 인자는 기본값 사용 (4: svcTags, 8: shouldSend, 0x10: useRawSessionId)
    public Event(NTrackerCore nTrackerContext,
          Map event,
          Map svcTags,
          boolean shouldSend,
          boolean useRawSessionId,
          int mask) {
        // The three overrides are always null on this path. For example, mask 252 has bits 4, 8
        // and 0x10 set, so whatever was passed, the event gets no svcTags, shouldSend true and
        // useRawSessionId false.
        this(nTrackerContext,
                event,
                (mask & 4) != 0 ? null : svcTags,
                (mask & 8) != 0 ? true : shouldSend,
                (mask & 0x10) != 0 ? false : useRawSessionId,
                null,
                null,
                null);
    }

    public Event(NTrackerCore nTrackerContext,
          Map<String, ?> event,
          Map<String, ?> svcTags,
          boolean shouldSend,
          boolean useRawSessionId,
          String appIdOverride,
          String corpOverride,
          String serviceOverride) {
        this.nTrackerCore = nTrackerContext;
        this.event = event;
        this.svcTags = (Map<String, Object>)svcTags;
        this.shouldSend = shouldSend;
        this.useRawSessionId = useRawSessionId;
        this.appIdOverride = appIdOverride;
        this.corpOverride = corpOverride;
        this.serviceOverride = serviceOverride;

        // Taken at construction, so evt_ts and send_ts report when the event was created, not when
        // it was serialized.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns null on a JSONException. It is synchronized on the event, so concurrent calls on one
     * instance draw at most one index.
     */
    public final synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        boolean indexTaken = false;
        try {
            Context appContext = nTrackerCore.appContext;
            DeviceInfo deviceInfo = nTrackerCore.getDeviceInfo();

            //플랫폼
            json.put("corp", (corpOverride != null) ? corpOverride : nTrackerCore.corp);
            //버킷 이름
            json.put("svc", (serviceOverride != null) ? serviceOverride : nTrackerCore.service);
            //리전
            json.put("location",
                    (nTrackerCore.phase == Phase.RELEASE) ?
                            "korea_real/korea" :
                            "korea_test/korea"
            );

            //서비스 태그
            if (svcTags != null) {
                // Added only when tags were given; with a null map the svc_tags key is left out.
                json.put("svc_tags", new JSONObject(svcTags));
            }
            //Tool정보
            json.put("tool", TOOL_INFO);
            //클라이언트 로그 발송 타임
            json.put("send_ts", Math.max(timestamp, 2222222222L));

            Object type = event.get("type");
            // True unless the raw session id was requested or the event type is a String starting
            // with "perf_". For type "perf_load" it is false. The flag is passed to getParams.
            boolean isSecureField = !useRawSessionId
                    && !(type instanceof String && StringsKt.startsWith((String)type, "perf_", false));
            Map<String, Object> usrParams = nTrackerCore.getParams(isSecureField);

            //유저정보
            json.put("usr", new JSONObject(usrParams));

            Map<String, Object> envMap = new LinkedHashMap<>();
            //플랫폼 OS 타입
            envMap.put("os_type", "android");
            //플랫폼 OS 버전
            envMap.put("os_ver", deviceInfo.osVersion);
            //기기 화면 크기
            envMap.put("device_type", deviceInfo.screenLayout);
            //단말 모델명
            envMap.put("device_model", deviceInfo.model);
            //단말 언어 및 국가
            envMap.put("device_locale", deviceInfo.locale);
            //해상도정보
            envMap.put("device_sr", deviceInfo.screenSize);
            //appId
            envMap.put("app_id", (appIdOverride != null) ? appIdOverride : nTrackerCore.appId);
            //앱 버전
            envMap.put("app_ver", deviceInfo.appVersion);
            //사용자 단말의 타임존
            envMap.put("timezone", TimeZone.getDefault().getID());
            //MCC/MNC
            envMap.put("mcc_mnc", deviceInfo.carrier);
            //Network type
            envMap.put("network_type", NetworkState.getNetworkType(appContext));
            //App 시작시간
            envMap.put("init_ts", deviceInfo.startTime);
            //platform_type 값
            envMap.put("platform_type", "app");

            //환경 정보
            json.put("env", new JSONObject(envMap));

            // The index is drawn only on the first call, and later calls reuse it, so serializing
            // the same event again yields the same nlog_id. That id is the session id plus the
            // index padded to six digits: session "abc" with index 42 gives "abc.000042". With
            // useRawSessionId it is the bare session id.
            if (eventIndex < 0) {
                this.eventIndex = eventCounter.incrementAndGet();
                indexTaken = true;
            }

            //세션 + 이벤트 발생 순번 (by SDK)
            String nlogId = useRawSessionId ? nTrackerCore.sessionId
                    : (nTrackerCore.sessionId + "." + StringsKt
                    .padStart(String.valueOf(eventIndex), 6, '0'));

            JSONArray contentsArray = new JSONArray();

            // Event fields are copied first, so any nlog_id or evt_ts key in the event map is
            // overwritten by the values put after it.
            Map<String, Object> contentsMap = new LinkedHashMap<String, Object>();

            //이벤트 값
            contentsMap.putAll(event);

            //Unique ID 값
            contentsMap.put("nlog_id", nlogId);

            //이벤트 로그 발생 시점 (UTC)
            //Unix time stamp값
            contentsMap.put("evt_ts", Math.max(timestamp, 2222222222L));

            contentsArray.put(new JSONObject(contentsMap));

            json.put("evts", contentsArray);

        } catch (JSONException jsonExc) {
            // Giving the index back keeps a failed build from using up a number.
            if (indexTaken) {
                eventCounter.decrementAndGet();
            }
            return null;
        }

        // When the counter reads 99999 or more here, it restarts and the next index taken is 1.
        if (eventCounter.get() >= 99999) {
            eventCounter.set(0);
        }

        return json;
    }

    /**
     * Returns null when toJson fails; otherwise returns the JSON text encoded as UTF-8.
     */
    public final byte[] toBytes() {
        JSONObject json = toJson();
        return json == null ? null : json.toString().getBytes(Charset.forName("utf-8"));
    }
}
