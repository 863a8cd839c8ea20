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
import com.google.firebase.inject.Provider;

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
public class f_2 implements i_2, j_2 {
  /**
   * Each get() on this provider builds a new k_2 from the context and appId, so storage is only
   * created when a method asks for it.
   */
  private final Provider<k_2> a_4;
  private final Set<g_2> d_4;
  private final Executor e;
  private final Provider<com.google.firebase.x.i_2> c;
  private final Context b;

  private f_2(
      Context context,
      String appId,
      Set<g_2> libraries,
      Provider<com.google.firebase.x.i_2> userAgentProvider,
      Executor executor) {
    this(
        () -> new k_2(context, appId), libraries, executor, userAgentProvider, context);
  }

  f_2(
      Provider<k_2> storageProvider,
      Set<g_2> libraries,
      Executor executor,
      Provider<com.google.firebase.x.i_2> userAgentProvider,
      Context context) {
    this.a_4 = storageProvider;
    this.d_4 = libraries;
    this.e = executor;
    this.c = userAgentProvider;
    this.b = context;
  }

  /** Component for Heartbeats. */
  public static Component<f_2> c() {
    Qualified<Executor> qualified =
        Qualified.qualified(Background.class, Executor.class);
    return Component.builder(f_2.class, i_2.class, j_2.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.required(FirebaseApp.class))
        .add(Dependency.setOf(g_2.class))
        .add(Dependency.optionalProvider(com.google.firebase.x.i_2.class))
        .add(Dependency.required(qualified))
        .factory(
            container ->
                new f_2(
                    container.get(Context.class),
                    container.get(FirebaseApp.class).getPersistenceKey(),
                    container.setOf(g_2.class),
                    container.getProvider(com.google.firebase.x.i_2.class),
                    (Executor) container.get(qualified)))
        .build();
  }

  /**
   * Runs on the executor under the same lock as h() and b(), so no heartbeat can be stored between
   * reading the list and the storage.b() call.
   */
  private String e() throws IOException, JSONException {
    synchronized (this) {
      k_2 storage = a_4.get();
      List<l_2> heartBeats = storage.c();
      storage.b();
      JSONArray array = new JSONArray();
      for (int i = 0; i < heartBeats.size(); i++) {
        l_2 record = heartBeats.get(i);
        JSONObject object = new JSONObject();
        object.put("agent", record.c());
        object.put("dates", new JSONArray(record.b()));
        array.put(object);
      }
      JSONObject object = new JSONObject();
      object.put("heartbeats", array);
      String version = "2";
      object.put("version", version);
      ByteArrayOutputStream encodedBAOS = new ByteArrayOutputStream();
      // URL-safe alphabet, no '=' padding and no line breaks, so the payload is one unbroken line.
      int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
      // Resources close in reverse order: gzip writes its trailer, then Base64 flushes its last
      // characters. Reading encodedBAOS inside this block would return truncated output.
      try (Base64OutputStream b64 = new Base64OutputStream(encodedBAOS, flags);
          GZIPOutputStream gzip = new GZIPOutputStream(b64)) {
        gzip.write(object.toString().getBytes("UTF-8"));
      }
      return encodedBAOS.toString("UTF-8");
    }
  }

  private Void h() {
    synchronized (this) {
      k_2 storage = a_4.get();
      long now = System.currentTimeMillis();
      com.google.firebase.x.i_2 userAgentPublisher = c.get();
      String userAgent = userAgentPublisher.a();
      storage.k(now, userAgent);
    }
    return null;
  }

  @Override
  public Task<String> a() {
    // When p.a(b) is false, completes with an empty string and leaves storage untouched.
    if (!UserManagerCompat.isUserUnlocked(b)) {
      return Tasks.forResult("");
    }
    return Tasks.call(e, this::e);
  }

  /**
   * Returns GLOBAL and marks the heartbeat as sent when one is due now, otherwise NONE.
   */
  @Override
  public synchronized j_2.a b(String heartBeatTag) {
    long now = System.currentTimeMillis();
    k_2 storage = a_4.get();
    // Check and mark happen under the object lock, so concurrent callers on this instance see them
    // as one step.
    if (storage.i(now)) {
      storage.g();
      return j_2.a.GLOBAL;
    }
    return j_2.a.NONE;
  }

  /** Stores a heartbeat for the current time. */
  public Void i() {
    h();
    return null;
  }

  public Task<Void> j() {
    // With no registered libraries, or when p.a(b) is false, completes at once with null and
    // schedules nothing.
    if (d_4.size() <= 0) {
      return Tasks.forResult(null);
    }
    if (!UserManagerCompat.isUserUnlocked(b)) {
      return Tasks.forResult(null);
    }
    return Tasks.call(e, new com.google.firebase.u.a(this));
  }
}
