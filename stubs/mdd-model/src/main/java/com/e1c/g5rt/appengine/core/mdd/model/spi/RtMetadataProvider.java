// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: hands the deserializer
// a builder supplier for each md name.
package com.e1c.g5rt.appengine.core.mdd.model.spi;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataBuilder;

import java.util.Map;

import java8.util.function.Supplier;

public interface RtMetadataProvider {
	Map<String, Supplier<RtMetadataBuilder>> getBuilderFactories();
}
