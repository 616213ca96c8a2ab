/*
 * Stores an RtMetadataPath as a string by delegating to its serializeToString, and restores it
 * with RtMetadataPath.deserializeFromString, under the converter name "RtMetadataPath". Null input
 * to serialize and null or empty strings to deserialize fail the precondition checks.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import static com.e1c.g5rt.utils.common.G5Preconditions.checkArgumentNotNull;
import static com.e1c.g5rt.utils.common.G5Preconditions.checkIsNotNullOrEmpty;

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;

public final class RtMetadataPathSerializer implements Converter<RtMetadataPath, String> {

	private static final String TYPE_NAME = "RtMetadataPath";

	@Override
	public Class<RtMetadataPath> getInputClass() {
		return RtMetadataPath.class;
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
	public String serialize(RtMetadataPath input, SerializationContext context) {
		checkArgumentNotNull(input);
		// The string format belongs entirely to RtMetadataPath, so this converter follows any
		// change made there.
		return input.serializeToString();
	}

	@Override
	public RtMetadataPath deserialize(String serialized, DeserializationContext context) {
		checkIsNotNullOrEmpty(serialized);
		return RtMetadataPath.deserializeFromString(serialized);
	}
}
