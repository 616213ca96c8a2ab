// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: what every metadata
// object is.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

public interface IRtMetadata {
}
