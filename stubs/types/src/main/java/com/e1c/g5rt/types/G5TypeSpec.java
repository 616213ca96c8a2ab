// Stand-in for the outside module com.e1c.g5rt.types: the description of a type, by its id and the
// number of generic arguments it takes.
package com.e1c.g5rt.types;

import java.util.List;

public class G5TypeSpec {

	private final String id;

	private final int genericArgumentCount;

	public G5TypeSpec(String id) {
		this(id, 0);
	}

	public G5TypeSpec(String id, int genericArgumentCount) {
		this.id = id;
		this.genericArgumentCount = genericArgumentCount;
	}

	public String getId() {
		return id;
	}

	int getGenericArgumentCount() {
		return genericArgumentCount;
	}

	/**
	 * The type of this spec with the given generic arguments; no arguments give the raw type.
	 */
	IG5Type makeType(List<IG5Type> arguments) {
		return new G5Type(this, arguments);
	}

	@Override
	public String toString() {
		return id;
	}
}
