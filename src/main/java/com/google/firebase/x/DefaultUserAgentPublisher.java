package com.google.firebase.x;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/**
 * The concrete implementation of the {@link UserAgentPublisher} interface.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String libraryUserAgent;
  private final GlobalLibraryVersionRegistrar libraryRegistry;

  /**
   * The library part is computed once here, while the registry is read again on every
   * getUserAgent() call.
   */
  DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar libraryRegistry) {
    this.libraryUserAgent = toUserAgent(libraries);
    this.libraryRegistry = libraryRegistry;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> {
          return new DefaultUserAgentPublisher(
              container.setOf(LibraryVersion.class),
              GlobalLibraryVersionRegistrar.getInstance());
        })
        .build();
  }

  /**
   * Computes the user agent string by concatenating the names and versions of all registered
   * components.
   */
  private static String toUserAgent(Set<LibraryVersion> libraries) {
    // Joins "name/version" pairs with single spaces and no trailing space. For example,
    // {(x,1),(y,2)} gives "x/1 y/2", and an empty set gives "".
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<LibraryVersion> iterator = libraries.iterator(); iterator.hasNext(); ) {
      LibraryVersion library = iterator.next();
      userAgent.append(library.getLibraryName()).append('/').append(library.getVersion());
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  @Override
  public String getUserAgent() {
    // The separating space is added only when the registry set is non-empty.
    if (libraryRegistry.getRegisteredVersions().isEmpty()) {
      return libraryUserAgent;
    }
    return libraryUserAgent + ' ' + toUserAgent(libraryRegistry.getRegisteredVersions());
  }
}
