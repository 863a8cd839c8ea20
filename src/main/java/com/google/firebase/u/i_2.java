package com.google.firebase.u;

import com.google.android.gms.tasks.Task;

/**
 * Gives the stored heartbeats as an encoded payload.
 */
public interface i_2 {
  Task<String> a();
}
