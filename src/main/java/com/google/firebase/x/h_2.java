package com.google.firebase.x;

import android.content.Context;

import com.google.firebase.components.n_2;
import com.google.firebase.components.u;

/**
 * Internal access to library version components
 */
public class h_2 {
  /**
   * Creates library component with static name and version.
   */
  public static n_2<?> a(String name, String version) {
    // Name and version are fixed when the component is created.
    return n_2.j(g_2.a(name, version), g_2.class);
  }

  /**
   * Creates library component with name and version obtained from a callback that is invoked
   * lazily, passing current application {@link Context}.
   */
  public static n_2<?> b(String name, a<Context> provider) {
    return n_2.k(g_2.class)
        .b(u.k(Context.class))
        .f(container -> {
          // The provider runs when the container builds this component, with the container's
          // Context, and its result becomes the version.
          return g_2.a(name, provider.a(container.get(Context.class)));
        })
        .d();
  }

  /** Obtains the library version. */
  public interface a<T> {
    String a(T t);
  }
}
