// Stand-in for the outside module com.e1c.g5rt.appengine.core.rtmetadata.api: where metadata runs,
// written under the constant names.
package com.e1c.g5rt.appengine.core.rtmetadata.api;

import com.e1c.g5rt.utils.common.ISerializableEnum;

public enum EnvironmentKind implements ISerializableEnum {
	SERVER;

	@Override
	public String getSerializationName() {
		return name();
	}
}
