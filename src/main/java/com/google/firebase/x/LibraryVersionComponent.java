package com.google.firebase.x;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Internal access to library version components
 */
public class LibraryVersionComponent {
  /**
   * Creates library component with static name and version.
   */
  public static Component<?> create(String name, String version) {
    // Name and version are fixed when the component is created.
    return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
  }

  /**
   * Creates library component with name and version obtained from a callback that is invoked
   * lazily, passing current application {@link Context}.
   */
  public static Component<?> fromContext(String name, VersionExtractor<Context> versionExtractor) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(container -> {
          // The extractor runs when the container builds this component, with the container's
          // Context, and its result becomes the version.
          return LibraryVersion.create(name, versionExtractor.extract(container.get(Context.class)));
        })
        .build();
  }

  /** Obtains the library version. */
  public interface VersionExtractor<T> {
    String extract(T t);
  }
}
