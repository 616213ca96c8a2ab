// Stand-in for the outside module com.e1c.g5rt.types: an annotation value, equal to another of the
// same type.
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

public final class G5Annotation {

	private final IG5Type type;

	public G5Annotation(IG5Type type) {
		this.type = type;
	}

	public IG5Type getG5Type() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5Annotation && type.equals(((G5Annotation) o).type);
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}

	@Override
	public String toString() {
		return "@" + type.serializeById();
	}
}
