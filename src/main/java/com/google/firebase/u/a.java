package com.google.firebase.u;

import java.util.concurrent.Callable;

/**
 * Stores a heartbeat on the controller's executor.
 */
final class a implements Callable<Void> {
  private final f_2 a;

  a(f_2 controller) {
    this.a = controller;
  }

  @Override
  public Void call() {
    return a.i();
  }
}
