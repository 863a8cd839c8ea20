package com.google.firebase.u;

import android.content.Context;
import android.content.SharedPreferences;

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
class k_2 {
  private static final String GLOBAL = "fire-global";
  private final SharedPreferences a;

  k_2(Context context, String persistenceKey) {
    this.a = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
  }

  private static String d(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** All stored heartbeats, one result for each user agent. */
  synchronized List<l_2> c() {
    List<l_2> results = new ArrayList<>();
    for (Map.Entry<String, ?> entry : a.getAll().entrySet()) {
      if (entry.getValue() instanceof Set) {
        List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
        Collections.sort(dates);
        results.add(new l_2(entry.getKey(), dates));
      }
    }
    return results;
  }

  /** Deletes all stored heartbeats; the date of the last global heartbeat stays. */
  synchronized void b() {
    SharedPreferences.Editor editor = a.edit();
    for (String key : a.getAll().keySet()) {
      if (!GLOBAL.equals(key)) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  /** Stores the heartbeat of the day of millis for the user agent. */
  synchronized void k(long millis, String userAgent) {
    Set<String> dates = new HashSet<>(a.getStringSet(userAgent, new HashSet<>()));
    dates.add(d(millis));
    a.edit().putStringSet(userAgent, dates).commit();
  }

  /** True when no global heartbeat was sent on the day of millis. */
  synchronized boolean i(long millis) {
    return !d(millis).equals(a.getString(GLOBAL, null));
  }

  /** Marks today's global heartbeat as sent. */
  synchronized void g() {
    a.edit().putString(GLOBAL, d(System.currentTimeMillis())).commit();
  }
}
