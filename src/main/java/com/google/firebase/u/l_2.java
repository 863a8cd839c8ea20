package com.google.firebase.u;

import java.util.List;

/**
 * The heartbeat dates stored for one user agent.
 */
public final class l_2 {
  private final String a;
  private final List<String> b;

  l_2(String userAgent, List<String> dates) {
    this.a = userAgent;
    this.b = dates;
  }

  public List<String> b() {
    return b;
  }

  public String c() {
    return a;
  }
}
