// Stand-in for the outside module com.e1c.g5rt.types: parses a full name into a QName, or into a
// plain Name when it has no namespace part.
package com.e1c.g5rt.types.utils;

public final class NamespaceUtils {

	private NamespaceUtils() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends Name> T parseFullName(String fullName) {
		int separator = fullName.lastIndexOf(QName.SEPARATOR);
		if (separator < 0) {
			return (T) new Name(fullName);
		}
		return (T) QName.create(Namespace.create(fullName.substring(0, separator)),
				fullName.substring(separator + QName.SEPARATOR.length()));
	}
}
