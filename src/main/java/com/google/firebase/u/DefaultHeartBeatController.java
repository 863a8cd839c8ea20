/*
 * Records which user agents were active on which UTC days and later turns them into a compressed
 * header value. registerHeartBeat schedules a store on the background executor, adding today's
 * date under the current user agent. getHeartBeatsHeader drains everything stored into a JSON
 * object, then gzips and base64-encodes it. Both paths skip storage while the device user is
 * locked. The controller's own monitor serializes storing, draining and the once-a-day global
 * heartbeat check.
 */
package com.google.firebase.u;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import androidx.core.os.UserManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores heartbeat info and provides heartbeat payload.
 */
public class DefaultHeartBeatController implements HeartBeatController, HeartBeatInfo {
  /**
   * Each get() on this provider builds a new HeartBeatInfoStorage from the context and appId, so
   * storage is only created when a method asks for it.
   */
  private final Provider<HeartBeatInfoStorage> storageProvider;
  /**
   * Only the size of this set is read: when it is empty, registerHeartBeat stores nothing.
   */
  private final Set<HeartBeatConsumer> consumers;
  private final Executor backgroundExecutor;
  private final Provider<UserAgentPublisher> userAgentProvider;
  /**
   * Used only to ask whether the device user is unlocked before touching storage.
   */
  private final Context applicationContext;

  private DefaultHeartBeatController(
      Context context,
      String appId,
      Set<HeartBeatConsumer> consumers,
      Provider<UserAgentPublisher> userAgentProvider,
      Executor executor) {
    this(
        () -> new HeartBeatInfoStorage(context, appId),
        consumers, executor, userAgentProvider, context);
  }

  DefaultHeartBeatController(
      Provider<HeartBeatInfoStorage> storageProvider,
      Set<HeartBeatConsumer> consumers,
      Executor executor,
      Provider<UserAgentPublisher> userAgentProvider,
      Context context) {
    this.storageProvider = storageProvider;
    this.consumers = consumers;
    this.backgroundExecutor = executor;
    this.userAgentProvider = userAgentProvider;
    this.applicationContext = context;
  }

  /** Component for Heartbeats. */
  public static Component<DefaultHeartBeatController> component() {
    // Both scheduled tasks run on this executor, the one the container provides under the
    // Background qualifier.
    Qualified<Executor> qualified =
        Qualified.qualified(Background.class, Executor.class);
    // The persistence key from FirebaseApp becomes part of the preferences file name, so each app
    // instance keeps its own heartbeats.
    return Component.builder(
            DefaultHeartBeatController.class, HeartBeatController.class, HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.required(FirebaseApp.class))
        .add(Dependency.setOf(HeartBeatConsumer.class))
        .add(Dependency.optionalProvider(UserAgentPublisher.class))
        .add(Dependency.required(qualified))
        .factory(
            container ->
                new DefaultHeartBeatController(
                    container.get(Context.class),
                    container.get(FirebaseApp.class).getPersistenceKey(),
                    container.setOf(HeartBeatConsumer.class),
                    container.getProvider(UserAgentPublisher.class),
                    container.get(qualified)))
        .build();
  }

  /**
   * Runs on the executor under the same lock as storeHeartBeat() and getHeartBeatCode(), so no
   * heartbeat can be stored between reading the list and the deleteAllHeartBeats() call.
   */
  private String buildHeartBeatsHeader() throws IOException, JSONException {
    synchronized (this) {
      HeartBeatInfoStorage storage = storageProvider.get();
      List<HeartBeatResult> heartBeats = storage.getAllHeartBeats();
      // Reading and then deleting drains storage, so each stored date goes into one header only.
      storage.deleteAllHeartBeats();
      JSONArray array = new JSONArray();
      for (int i = 0; i < heartBeats.size(); i++) {
        HeartBeatResult record = heartBeats.get(i);
        JSONObject object = new JSONObject();
        object.put("agent", record.getUserAgent());
        // Dates are UTC yyyy-MM-dd strings that storage returns sorted in ascending order.
        object.put("dates", new JSONArray(record.getUsedDates()));
        array.put(object);
      }
      JSONObject object = new JSONObject();
      object.put("heartbeats", array);
      object.put("version", "2");
      ByteArrayOutputStream encodedBAOS = new ByteArrayOutputStream();
      // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_PADDING drops trailing '=', and
      // NO_WRAP keeps the output on one line, so the value can go into an HTTP header.
      int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
      // Resources close in reverse order: gzip writes its trailer into b64 first, then b64 flushes
      // its last partial block. Only after both close is encodedBAOS complete.
      try (Base64OutputStream b64 = new Base64OutputStream(encodedBAOS, flags);
          GZIPOutputStream gzip = new GZIPOutputStream(b64)) {
        gzip.write(object.toString().getBytes("UTF-8"));
      }
      // Base64 output is plain ASCII, so decoding it as UTF-8 changes nothing.
      return encodedBAOS.toString("UTF-8");
    }
  }

  private Void storeHeartBeat() {
    synchronized (this) {
      HeartBeatInfoStorage storage = storageProvider.get();
      // Storage keeps only the UTC day of this time in a set, so several stores on the same day
      // leave one entry per user agent.
      long now = System.currentTimeMillis();
      UserAgentPublisher userAgentPublisher = userAgentProvider.get();
      String userAgent = userAgentPublisher.getUserAgent();
      storage.storeHeartBeat(now, userAgent);
    }
    return null;
  }

  @Override
  public Task<String> getHeartBeatsHeader() {
    // While the user is locked, completes with an empty string and leaves storage untouched.
    if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
      return Tasks.forResult("");
    }
    // An IOException or JSONException thrown while building fails the returned task.
    return Tasks.call(backgroundExecutor, this::buildHeartBeatsHeader);
  }

  /**
   * Returns GLOBAL and marks the heartbeat as sent when one is due now, otherwise NONE.
   */
  @Override
  public synchronized HeartBeatInfo.HeartBeat getHeartBeatCode(String heartBeatTag) {
    long now = System.currentTimeMillis();
    HeartBeatInfoStorage storage = storageProvider.get();
    // Only the first call on a UTC day returns GLOBAL. Later calls that day find today's date
    // already saved and return NONE.
    if (storage.shouldSendGlobalHeartBeat(now)) {
      storage.updateGlobalHeartBeat();
      return HeartBeatInfo.HeartBeat.GLOBAL;
    }
    return HeartBeatInfo.HeartBeat.NONE;
  }

  /** Stores a heartbeat for the current time. */
  public Void storeHeartBeatNow() {
    storeHeartBeat();
    return null;
  }

  public Task<Void> registerHeartBeat() {
    // With no registered consumers, or while the user is locked, completes at once with null and
    // schedules nothing.
    if (consumers.size() <= 0) {
      return Tasks.forResult(null);
    }
    if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
      return Tasks.forResult(null);
    }
    // The store, including its lock, runs on the background executor rather than the caller's
    // thread.
    return Tasks.call(backgroundExecutor, this::storeHeartBeatNow);
  }
}
