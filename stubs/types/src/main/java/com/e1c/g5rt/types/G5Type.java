// Stand-in for the outside module com.e1c.g5rt.types: a type made from a spec, whose id is the
// spec's id followed by its generic arguments' ids in angle brackets; equal by that id.
package com.e1c.g5rt.types;

import java.util.List;
import java.util.StringJoiner;

final class G5Type implements IG5Type {

	private final G5TypeSpec spec;

	private final List<IG5Type> arguments;

	G5Type(G5TypeSpec spec, List<IG5Type> arguments) {
		this.spec = spec;
		this.arguments = List.copyOf(arguments);
	}

	@Override
	public String serializeById() {
		if (arguments.isEmpty()) {
			return spec.getId();
		}
		StringJoiner id = new StringJoiner(",", spec.getId() + "<", ">");
		for (IG5Type argument : arguments) {
			id.add(argument.serializeById());
		}
		return id.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5Type && serializeById().equals(((G5Type) o).serializeById());
	}

	@Override
	public int hashCode() {
		return serializeById().hashCode();
	}

	@Override
	public String toString() {
		return serializeById();
	}
}
