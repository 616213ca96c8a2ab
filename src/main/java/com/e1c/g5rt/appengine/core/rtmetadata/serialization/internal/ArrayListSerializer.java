/*
 * Converts between java.util.ArrayList and the model's MdList under the converter name
 * "ArrayList". Serialize hands the list to MdCollections.fromList, and deserialize builds a new
 * ArrayList from the MdList's elements. Both directions use raw types, so element types are not
 * checked here.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;

import java.util.ArrayList;

public final class ArrayListSerializer implements Converter<ArrayList, MdList> {

	@Override
	public String getName() {
		return "ArrayList";
	}

	@Override
	public Class<ArrayList> getInputClass() {
		return ArrayList.class;
	}

	@Override
	public Class<MdList> getOutputClass() {
		return MdList.class;
	}

	@Override
	public MdList serialize(ArrayList input, SerializationContext context) {
		return MdCollections.fromList(input);
	}

	@Override
	public @Nullable ArrayList deserialize(MdList input, DeserializationContext context) {
		// The result is always a fresh ArrayList holding its own copy of the element references.
		return new ArrayList(input);
	}
}
