/*
 * Declares how an IRtMetadata object is rebuilt from serialized bytes. Type specs are resolved
 * through two lookups, one by plain name and one by QName.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.utils.QName;

import java8.util.function.Function;

public interface MetadataDeserializer {

    IRtMetadata deserialize(ByteString bytes,
	    Function<String, G5TypeSpec> typeSpecByName,
    Function<QName, G5TypeSpec> typeSpecByQName);
}
