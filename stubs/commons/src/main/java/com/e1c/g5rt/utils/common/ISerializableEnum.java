// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: an enum with the name it is
// written under.
package com.e1c.g5rt.utils.common;

public interface ISerializableEnum {
	String getSerializationName();
}
