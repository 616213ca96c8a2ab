// Stand-in for the outside module com.e1c.g5rt.types: a type, written as its id and resolved back
// from it through a spec provider.
package com.e1c.g5rt.types;

import com.e1c.g5rt.types.serv.ITypeSpecByIdProvider;
import com.e1c.g5rt.types.serv.TypeResolveException;
import com.e1c.g5rt.types.serv.TypeResolveException.ErrorKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IG5Type {

	String serializeById();

	/**
	 * Resolves "Spec" or "Spec<Arg,...>": fails with NO_GEN_ARGS when the spec takes generic
	 * arguments and the id gives none.
	 */
	static IG5Type deserializeById(String id, ITypeSpecByIdProvider provider) {
		int open = id.indexOf('<');
		String specId = open < 0 ? id : id.substring(0, open);
		G5TypeSpec spec = provider.getById(specId);
		if (spec == null) {
			throw new TypeResolveException(ErrorKind.UNKNOWN_TYPE, id);
		}
		List<IG5Type> arguments = new ArrayList<>();
		if (open >= 0) {
			// The arguments are split at the commas that no inner angle bracket encloses.
			int depth = 0;
			int start = open + 1;
			for (int i = start; i < id.length() - 1; i++) {
				char c = id.charAt(i);
				if (c == '<') {
					depth++;
				} else if (c == '>') {
					depth--;
				} else if (c == ',' && depth == 0) {
					arguments.add(deserializeById(id.substring(start, i), provider));
					start = i + 1;
				}
			}
			arguments.add(deserializeById(id.substring(start, id.length() - 1), provider));
		}
		if (arguments.isEmpty() && spec.getGenericArgumentCount() > 0) {
			throw new TypeResolveException(ErrorKind.NO_GEN_ARGS, id);
		}
		return spec.makeType(arguments);
	}

	static IG5Type makeRaw(G5TypeSpec spec) {
		return spec.makeType(Collections.emptyList());
	}
}
