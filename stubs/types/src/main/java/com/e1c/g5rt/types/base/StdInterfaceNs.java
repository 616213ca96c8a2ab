// Stand-in for the outside module com.e1c.g5rt.types: the namespace of the standard interface
// types.
package com.e1c.g5rt.types.base;

import com.e1c.g5rt.types.utils.NamespaceTerm;

public final class StdInterfaceNs {

	public static final NamespaceTerm STD_INTERFACE = NamespaceTerm.create("std.interface");

	private StdInterfaceNs() {
	}
}
