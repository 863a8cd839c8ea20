package com.google.firebase.x;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Internal access to library version components
 */
public class h_2 {
  /**
   * Creates library component with static name and version.
   */
  public static Component<?> a(String name, String version) {
    // Name and version are fixed when the component is created.
    return Component.intoSet(g_2.a(name, version), g_2.class);
  }

  /**
   * Creates library component with name and version obtained from a callback that is invoked
   * lazily, passing current application {@link Context}.
   */
  public static Component<?> b(String name, a<Context> provider) {
    return Component.intoSetBuilder(g_2.class)
        .add(Dependency.required(Context.class))
        .factory(container -> {
          // The provider runs when the container builds this component, with the container's
          // Context, and its result becomes the version.
          return g_2.a(name, provider.a(container.get(Context.class)));
        })
        .build();
  }

  /** Obtains the library version. */
  public interface a<T> {
    String a(T t);
  }
}
