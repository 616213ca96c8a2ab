// Stand-in for the outside module com.e1c.g5rt.types: where a metadata object can be seen, written
// under the constant names.
package com.e1c.g5rt.types.utils;

import com.e1c.g5rt.utils.common.ISerializableEnum;

public enum VisibilityScope implements ISerializableEnum {
	PROJECT,
	LOCAL;

	@Override
	public String getSerializationName() {
		return name();
	}
}
