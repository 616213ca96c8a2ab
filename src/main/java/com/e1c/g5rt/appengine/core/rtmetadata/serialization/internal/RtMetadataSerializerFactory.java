/*
 * Supplies RtMetadataSerializer instances to dependency injection. It holds a provider for the
 * serializer registry, and each get() fetches the registry and builds a new serializer through
 * newInstance. Callers can also use newInstance directly.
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
public final class RtMetadataSerializerFactory implements Factory<RtMetadataSerializer> {
  private final Provider<SerializerRegistry> registryProvider;

  public RtMetadataSerializerFactory(Provider<SerializerRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  @Override
  public RtMetadataSerializer get() {
    // The registry is fetched on every call and is not cached in the factory.
    return newInstance(registryProvider.get());
  }

  public static RtMetadataSerializerFactory create(Provider<SerializerRegistry> registryProvider) {
    return new RtMetadataSerializerFactory(registryProvider);
  }

  public static RtMetadataSerializer newInstance(SerializerRegistry registry) {
    return new RtMetadataSerializer(registry);
  }
}
