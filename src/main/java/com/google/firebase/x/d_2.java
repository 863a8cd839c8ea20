package com.google.firebase.x;

import com.google.firebase.components.n_2;
import com.google.firebase.components.u;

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

  public static n_2<i_2> b() {
    return n_2.c(i_2.class)
        .b(u.n(g_2.class))
        .f(container -> {
          return new d_2(
              container.b(g_2.class),
              e_2.a());
        })
        .d();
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
