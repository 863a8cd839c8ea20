package com.google.firebase.x;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * The concrete implementation of the {@link i_2} interface.
 */
public class d_2 implements i_2 {
  private final String a;
  private final e_2 b;

  /**
   * The library part is computed once here, while the registry is read again on every a() call.
   */
  d_2(Set<g_2> libraries, e_2 libraryRegistry) {
    this.a = d(libraries);
    this.b = libraryRegistry;
  }

  public static Component<i_2> b() {
    return Component.builder(i_2.class)
        .add(Dependency.setOf(g_2.class))
        .factory(container -> {
          return new d_2(
              container.setOf(g_2.class),
              e_2.a());
        })
        .build();
  }

  /**
   * Computes the user agent string by concatenating the names and versions of all registered
   * components.
   */
  private static String d(Set<g_2> libraries) {
    // Joins "name/version" pairs with single spaces and no trailing space. For example,
    // {(x,1),(y,2)} gives "x/1 y/2", and an empty set gives "".
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<g_2> iterator = libraries.iterator(); iterator.hasNext(); ) {
      g_2 library = iterator.next();
      userAgent.append(library.b()).append('/').append(library.c());
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  @Override
  public String a() {
    // The separating space is added only when the registry set is non-empty.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
