package com.google.firebase.x;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide registry of library versions, read on every user agent request.
 */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
  private final Set<LibraryVersion> infos = new HashSet<>();

  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  public Set<LibraryVersion> getRegisteredVersions() {
    synchronized (infos) {
      return Collections.unmodifiableSet(new HashSet<>(infos));
    }
  }
}
