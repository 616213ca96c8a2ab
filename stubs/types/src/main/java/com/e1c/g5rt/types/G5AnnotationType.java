// Stand-in for the outside module com.e1c.g5rt.types: an annotation type, its own spec, that makes
// annotation values of itself.
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.vals.G5Annotation;

import java.util.List;

public final class G5AnnotationType extends G5TypeSpec implements IG5Type {

	public G5AnnotationType(String id) {
		super(id);
	}

	public G5Annotation createValue() {
		return new G5Annotation(this);
	}

	@Override
	public String serializeById() {
		return getId();
	}

	@Override
	IG5Type makeType(List<IG5Type> arguments) {
		return this;
	}
}
