// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: the compatibility modes,
// written under their constant names.
package com.e1c.g5rt.utils.common;

public enum G5CompatibilityMode implements ISerializableEnum {
	CMODE_2_0;

	@Override
	public String getSerializationName() {
		return name();
	}
}
