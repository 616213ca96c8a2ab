// Stand-in for the outside module com.e1c.g5rt.types: a set of types, written as their ids joined
// by '|'.
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.serv.ITypeSpecByIdProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public final class G5TypeSet {

	private final Set<IG5Type> types;

	public G5TypeSet(Collection<? extends IG5Type> types) {
		this.types = new LinkedHashSet<>(types);
	}

	public String serializeById() {
		StringJoiner text = new StringJoiner("|");
		for (IG5Type type : types) {
			text.add(type.serializeById());
		}
		return text.toString();
	}

	public static G5TypeSet deserializeById(String text, ITypeSpecByIdProvider provider) {
		List<IG5Type> types = new ArrayList<>();
		for (String id : text.isEmpty() ? new String[0] : text.split("\\|")) {
			types.add(IG5Type.deserializeById(id, provider));
		}
		return new G5TypeSet(types);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5TypeSet && types.equals(((G5TypeSet) o).types);
	}

	@Override
	public int hashCode() {
		return types.hashCode();
	}

	@Override
	public String toString() {
		return serializeById();
	}
}
