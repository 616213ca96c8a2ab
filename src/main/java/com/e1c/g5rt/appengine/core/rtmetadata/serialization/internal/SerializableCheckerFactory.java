/*
 * Supplies SerializableChecker instances to dependency injection. It keeps a registry provider,
 * and each get() fetches the registry and wraps it in a new checker through newInstance.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SerializableCheckerFactory implements Factory<SerializableChecker> {
  private final Provider<SerializerRegistry> registryProvider;

  public SerializableCheckerFactory(Provider<SerializerRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public SerializableChecker get() {
    return newInstance(registryProvider.get());
  }

  public static SerializableCheckerFactory create(Provider<SerializerRegistry> registryProvider) {
    return new SerializableCheckerFactory(registryProvider);
  }

  // Static entry point that reaches the package-private checker constructor without a factory
  // object.
  public static SerializableChecker newInstance(SerializerRegistry registry) {
    return new SerializableChecker(registry);
  }
}
