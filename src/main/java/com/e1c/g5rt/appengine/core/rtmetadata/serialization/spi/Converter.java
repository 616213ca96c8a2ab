/*
 * Declares a two-way mapping: serialize turns TIn into TOut using a context that exposes a
 * MetadataSerializer, and deserialize turns TOut back into TIn using a context that supplies a
 * MetadataDeserializer and functions resolving a string or QName to a G5TypeSpec.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java.util.Collection;
import java.util.Collections;

import java8.util.function.Function;

/**
 * Converter takes in one type and converts it to another.
 *
 * @param <TIn> input type.
 * @param <TOut> output type.
 */
public interface Converter<TIn, TOut> {
    String getName();

    Class<TIn> getInputClass();

    /**
     * Defaults to an empty list, so no subtypes of the input class are declared unless an
     * implementation overrides this.
     */
    default Collection<Class<? extends TIn>> getCompatibleInputClasses() {
        return Collections.emptyList();
    }

    Class<TOut> getOutputClass();

    TOut serialize(TIn input, SerializationContext context);

    TIn deserialize(TOut input, DeserializationContext context);

    interface SerializationContext {
        MetadataSerializer mdSerializer();
    }

    interface DeserializationContext {
        Function<String, G5TypeSpec> getStringTypeSpecResolver();

        Function<QName, G5TypeSpec> getQNameTypeSpecResolver();

        MetadataDeserializer getSerializer();
    }
}
