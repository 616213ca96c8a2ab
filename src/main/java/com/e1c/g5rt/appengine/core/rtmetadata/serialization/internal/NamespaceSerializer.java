/*
 * Converts a Namespace to the string from its toString and back through Namespace.create, under
 * the converter name "Namespace". Serialize rejects a null namespace, and deserialize rejects a
 * null or empty string before any parsing happens.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import static com.e1c.g5rt.utils.common.G5Preconditions.checkArgumentNotNull;
import static com.e1c.g5rt.utils.common.G5Preconditions.checkIsNotNullOrEmpty;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;
import com.e1c.g5rt.types.utils.Namespace;

public final class NamespaceSerializer implements Converter<Namespace, String> {

	/**
	 * Returned by getName, and SerializerRegistry keys its name map by it, so no other converter
	 * may use the same name.
	 */
	private static final String TYPE_NAME = "Namespace";

	@Override
	public Class<Namespace> getInputClass() {
		return Namespace.class;
	}

	@Override
	public Class<String> getOutputClass() {
		return String.class;
	}

	@Override
	public String getName() {
		return TYPE_NAME;
	}

	@Override
	public String serialize(Namespace input, SerializationContext context) {
		checkArgumentNotNull(input);
		return input.toString();
	}

	@Override
	public Namespace deserialize(String serialized, DeserializationContext context) {
		checkIsNotNullOrEmpty(serialized);
		return Namespace.create(serialized);
	}

}
