/*
 * Converts a QName to its full-name string and parses it back with NamespaceUtils.parseFullName,
 * under the converter name "QName". The precondition checks reject null input to serialize, and
 * null or empty input to deserialize.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import static com.e1c.g5rt.utils.common.G5Preconditions.checkArgumentNotNull;
import static com.e1c.g5rt.utils.common.G5Preconditions.checkIsNotNullOrEmpty;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;
import com.e1c.g5rt.types.utils.NamespaceUtils;
import com.e1c.g5rt.types.utils.QName;

public class QNameSerializer implements Converter<QName, String> {

	private static final String TYPE_NAME = "QName";

	@Override
	public Class<QName> getInputClass() {
		return QName.class;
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
	public String serialize(QName input, SerializationContext context) {
		checkArgumentNotNull(input);
		// The full name is the whole stored form, so parseFullName must recover both the namespace
		// and the name from it alone.
		return input.getFullName();
	}

	@Override
	public QName deserialize(String serialized, DeserializationContext context) {
		checkIsNotNullOrEmpty(serialized);
		return NamespaceUtils.parseFullName(serialized);
	}

}
