/*
 * Supplies SerializerRegistry instances to dependency injection. It keeps providers for the set of
 * TypeClassProvider sources and the set of converters. Each get() fetches both sets and builds a
 * new registry through newInstance, which also serves callers that already hold the sets.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.TypeClassProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SerializerRegistryFactory implements Factory<SerializerRegistry> {
  private final Provider<Set<TypeClassProvider>> sourcesProvider;

  private final Provider<Set<Converter<?, ?>>> serializersProvider;

  public SerializerRegistryFactory(Provider<Set<TypeClassProvider>> sourcesProvider,
      Provider<Set<Converter<?, ?>>> serializersProvider) {
    this.sourcesProvider = sourcesProvider;
    this.serializersProvider = serializersProvider;
  }

  @Override
  public SerializerRegistry get() {
    // Building the registry reindexes everything, so any clash in md name, class or converter name
    // surfaces here as an exception.
    return newInstance(sourcesProvider.get(), serializersProvider.get());
  }

  public static SerializerRegistryFactory create(Provider<Set<TypeClassProvider>> sourcesProvider,
      Provider<Set<Converter<?, ?>>> serializersProvider) {
    return new SerializerRegistryFactory(sourcesProvider, serializersProvider);
  }

  public static SerializerRegistry newInstance(Set<TypeClassProvider> sources,
      Set<Converter<?, ?>> serializers) {
    return new SerializerRegistry(sources, serializers);
  }
}
