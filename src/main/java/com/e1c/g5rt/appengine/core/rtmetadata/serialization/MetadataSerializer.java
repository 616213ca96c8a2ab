/*
 * Declares how any metadata object is turned into a ByteString.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import com.e1c.g5rt.bytes.ByteString;

public interface MetadataSerializer {

    ByteString serialize(Object metadataObject);
}
