// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: collects the properties
// of one metadata object as they are read, then builds it.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

public interface RtMetadataBuilder {

	void set(String property, Object value);

	IRtMetadata build();
}
