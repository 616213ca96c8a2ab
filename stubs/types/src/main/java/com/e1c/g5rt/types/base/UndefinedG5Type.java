// Stand-in for the outside module com.e1c.g5rt.types: holds the single Undefined value, compared by
// identity.
package com.e1c.g5rt.types.base;

public final class UndefinedG5Type {

	public static final UndefinedValue VALUE_INSTANCE = UndefinedValue.INSTANCE;

	private UndefinedG5Type() {
	}

	public static final class UndefinedValue {

		public static final UndefinedValue INSTANCE = new UndefinedValue();

		private UndefinedValue() {
		}
	}
}
