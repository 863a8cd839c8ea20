package com.google.firebase.x;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide registry of library versions, read on every user agent request.
 */
public class e_2 {
  private static final e_2 a = new e_2();
  private final Set<g_2> b = new HashSet<>();

  public static e_2 a() {
    return a;
  }

  public Set<g_2> b() {
    synchronized (b) {
      return Collections.unmodifiableSet(new HashSet<>(b));
    }
  }
}
