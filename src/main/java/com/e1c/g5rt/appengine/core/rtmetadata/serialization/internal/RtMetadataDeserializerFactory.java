/*
 * Supplies RtMetadataDeserializer instances to dependency injection. It keeps providers for the
 * serializer registry and for the set of RtMetadataProvider extensions. Each get() pulls their
 * current values and constructs a new deserializer through newInstance. create builds the factory
 * itself, and newInstance can also be called directly with values already in hand.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.g5rt.appengine.core.mdd.model.spi.RtMetadataProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RtMetadataDeserializerFactory implements Factory<RtMetadataDeserializer> {
  private final Provider<SerializerRegistry> registryProvider;

  private final Provider<Set<RtMetadataProvider>> modelSpiProvider;

  public RtMetadataDeserializerFactory(Provider<SerializerRegistry> registryProvider,
      Provider<Set<RtMetadataProvider>> modelSpiProvider) {
    this.registryProvider = registryProvider;
    this.modelSpiProvider = modelSpiProvider;
  }

  @Override
  public RtMetadataDeserializer get() {
    // Each call builds a new deserializer rather than reusing an earlier one.
    return newInstance(registryProvider.get(), modelSpiProvider.get());
  }

  public static RtMetadataDeserializerFactory create(Provider<SerializerRegistry> registryProvider,
      Provider<Set<RtMetadataProvider>> modelSpiProvider) {
    return new RtMetadataDeserializerFactory(registryProvider, modelSpiProvider);
  }

  public static RtMetadataDeserializer newInstance(SerializerRegistry registry,
      Set<RtMetadataProvider> modelSpi) {
    return new RtMetadataDeserializer(registry, modelSpi);
  }
}
