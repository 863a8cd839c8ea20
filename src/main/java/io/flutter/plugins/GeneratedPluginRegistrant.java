/*
 * Adds the one tracker plugin to the engine's plugin registry.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    // An Exception from creating or adding the plugin is logged under TAG and not rethrown.
    try {
      flutterEngine.getPlugins().add(new velralio.naver.tracker.NaverTrackerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin velralio_naver_tracker, velralio.naver.tracker.NaverTrackerPlugin", e);
    }
  }
}
