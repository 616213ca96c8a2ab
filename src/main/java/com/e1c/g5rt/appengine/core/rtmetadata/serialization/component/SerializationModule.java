/*
 * Dagger module that wires the serialization package together. It binds the public serializer,
 * deserializer and object predicate interfaces to their implementations. It declares a
 * TypeClassProvider set that may stay empty. It also adds five built-in Converter instances to the
 * Converter set. Both sets are multibindings, so other modules can add more elements to them.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.component;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.ObjectPredicate;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.ArrayListSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.NamespaceSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.QNameSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.QNamesSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataPathSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.SerializableChecker;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.TypeClassProvider;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.ElementsIntoSet;
import dagger.multibindings.Multibinds;

import java.util.Set;

import java8.util.Sets;

@Module
public abstract class SerializationModule {

    @Binds
    abstract MetadataSerializer bindSerializer(RtMetadataSerializer serializer);

    @Binds
    abstract MetadataDeserializer bindDeserializer(RtMetadataDeserializer deserializer);

    @Binds
    abstract ObjectPredicate bindObjectPredicate(SerializableChecker checker);

    @SuppressWarnings("unused")
    @Multibinds
    abstract Set<TypeClassProvider> declareSpiItems();

    @Provides
    @ElementsIntoSet
    static Set<Converter<?, ?>> provideSpiItems() {
	// Each call builds new converter instances, so different callers do not share instances
	// created here.
	return Sets.of(
		new ArrayListSerializer(),
		new RtMetadataPathSerializer(),
		new QNameSerializer(),
		new QNamesSerializer(),
		new NamespaceSerializer()
	);
    }
}
