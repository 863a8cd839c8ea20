/*
 * Loads sampling rules from JSON stored in NTrackerPrefs: a service-wide samplingRate and optional
 * per-event rates keyed by log name and event name. Defaults of 100 and an empty map survive
 * whenever parsing fails before they are replaced. The loaded values are then written to the debug
 * log.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SamplingConfig {
    public final int deviceBucket;
    public int samplingRate;
    public Map<String, Integer> samplingInfos;

    public SamplingConfig(int deviceBucket) {
        this.deviceBucket = deviceBucket;
        this.samplingRate = 100;
        samplingInfos = MapsKt.emptyMap();

        String samplingInfoJson = NTrackerPrefs.getSamplingInfo();
        try {
            JSONObject json = new JSONObject(samplingInfoJson);
            // getInt throws when the key is missing or the JSON is unparsable, which leaves the
            // rate at 100 and the map empty.
            samplingRate = json.getInt("samplingRate");
            if (json.has("samplingInfos")) {
                JSONArray infos = json.getJSONArray("samplingInfos");
                Map<String, Integer> infoMap = new LinkedHashMap<String, Integer>();

                int size = infos.length();
                for (int i = 0; i < size; i++) {
                    JSONObject sampling = infos.getJSONObject(i);
                    // For example, logName "app" with eventName "click" gives the key
                    // "app||click".
                    infoMap.put(sampling.getString("logName") + "||" +
                            sampling.getString("eventName"), sampling.getInt("samplingRate"));
                }
                // The map is assigned only after the whole array parses, so one bad entry keeps
                // the parsed samplingRate but leaves samplingInfos empty.
                samplingInfos = infoMap;
            }

        } catch (Exception e) {
            DebugLog.debug("Failed to load sampling info. (" + e.getMessage() +  ")");
        }

        DebugLog.debug("Service Sampling Rate : " + samplingRate);

        Iterator<Map.Entry<String, Integer>> iterator = samplingInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            DebugLog.debug("> Sampling : " + entry.getKey() + " = " + entry.getValue().intValue());
        }
    }
}
