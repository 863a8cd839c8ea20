package com.google.firebase.u;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeat storage: for each user agent the UTC dates it was seen on, and the UTC date of the last
 * global heartbeat, in SharedPreferences named from the app's persistence key.
 */
class HeartBeatInfoStorage {
  private static final String GLOBAL = "fire-global";
  private final SharedPreferences preferences;

  HeartBeatInfoStorage(Context context, String persistenceKey) {
    this.preferences =
        context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
  }

  private static String getFormattedDate(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** All stored heartbeats, one result for each user agent. */
  synchronized List<HeartBeatResult> getAllHeartBeats() {
    List<HeartBeatResult> results = new ArrayList<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (entry.getValue() instanceof Set) {
        List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
        Collections.sort(dates);
        results.add(HeartBeatResult.create(entry.getKey(), dates));
      }
    }
    return results;
  }

  /** Deletes all stored heartbeats; the date of the last global heartbeat stays. */
  synchronized void deleteAllHeartBeats() {
    SharedPreferences.Editor editor = preferences.edit();
    for (String key : preferences.getAll().keySet()) {
      if (!GLOBAL.equals(key)) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  /** Stores the heartbeat of the day of millis for the user agent. */
  synchronized void storeHeartBeat(long millis, String userAgent) {
    Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
    dates.add(getFormattedDate(millis));
    preferences.edit().putStringSet(userAgent, dates).commit();
  }

  /** True when no global heartbeat was sent on the day of millis. */
  synchronized boolean shouldSendGlobalHeartBeat(long millis) {
    return !getFormattedDate(millis).equals(preferences.getString(GLOBAL, null));
  }

  /** Marks today's global heartbeat as sent. */
  synchronized void updateGlobalHeartBeat() {
    preferences.edit().putString(GLOBAL, getFormattedDate(System.currentTimeMillis())).commit();
  }
}
