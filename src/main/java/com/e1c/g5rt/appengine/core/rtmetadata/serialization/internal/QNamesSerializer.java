/*
 * Turns a two-language qualified name into one string and back. Serialize always writes the
 * English namespace and name, then adds a second pair only when the Russian name or namespace
 * differs. Deserialize splits on ';' into pairs and then each pair on ',' into namespace and name.
 * For example, "ns,Doc" yields a single-language namespace and term, while "ns,Doc;ns2,Doc2"
 * yields both languages.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import static com.e1c.g5rt.utils.common.G5Preconditions.checkArgumentNotNull;
import static com.e1c.g5rt.utils.common.G5Preconditions.checkIsNotNullOrEmpty;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.NamespaceTerm;
import com.e1c.g5rt.types.utils.QNames;
import com.e1c.g5rt.utils.common.Term;

/**
 * Format is "enNamespace,enName", followed by ";ruNamespace,ruName" only when the two languages
 * have different names or namespaces.
 */
public class QNamesSerializer implements Converter<QNames, String> {

	private static final String TYPE_NAME = "QNames";

	@Override
	public Class<QNames> getInputClass() {
		return QNames.class;
	}

	@Override
	public Class<String> getOutputClass() {
		return String.class;
	}

	@Override
	public String getName() {
		return TYPE_NAME;
	}

	@Override
	public String serialize(QNames input, SerializationContext context) {
		checkArgumentNotNull(input);
		StringBuilder result = new StringBuilder();
		result.append(input.enNamespace().asString());
		result.append(',');
		result.append(input.getName().en());
		// When the name and the namespace are the same in both languages only the English part is
		// written, which keeps the string shorter.
		if (!input.isNameSameInTwoLangs() || !input.enNamespace().equals(input.ruNamespace())) {
			result.append(';');
			result.append(input.ruNamespace().asString());
			result.append(',');
			result.append(input.getName().ru());
		}
		return result.toString();
	}

	@Override
	public QNames deserialize(String source, DeserializationContext context) {
		checkIsNotNullOrEmpty(source);
		// Namespaces and names must contain neither ';' nor ','; otherwise the pieces land in the
		// wrong slots.
		String[] names = source.split(";");
		// A pair without a comma makes enNames[1] throw ArrayIndexOutOfBoundsException.
		String[] enNames = names[0].split(",");
		Namespace enNamespace = Namespace.create(enNames[0]);

		// Any other number of pairs, including three or more, takes the English-only branch and
		// ignores everything after the first pair.
		if (names.length == 2) {
			String[] ruNames = names[1].split(",");
			return QNames.create(NamespaceTerm.create(enNamespace, Namespace.create(ruNames[0])),
					Term.term(enNames[1], ruNames[1]));
		} else {
			return QNames.create(NamespaceTerm.create(enNamespace), Term.term(enNames[1]));
		}
	}
}
