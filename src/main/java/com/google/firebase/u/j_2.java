package com.google.firebase.u;

/**
 * Tells which heartbeat is due for a tag.
 */
public interface j_2 {
  a b(String heartBeatTag);

  enum a {
    NONE,
    GLOBAL
  }
}
