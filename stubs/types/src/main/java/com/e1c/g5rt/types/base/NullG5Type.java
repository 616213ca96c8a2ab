// Stand-in for the outside module com.e1c.g5rt.types: holds the single Null value, compared by
// identity.
package com.e1c.g5rt.types.base;

public final class NullG5Type {

	public static final NullValue VALUE_INSTANCE = NullValue.INSTANCE;

	private NullG5Type() {
	}

	public static final class NullValue {

		public static final NullValue INSTANCE = new NullValue();

		private NullValue() {
		}
	}
}
