// Stand-in for the outside module com.e1c.g5rt.types: a name in a namespace, whose full name is
// the namespace, "::" and the name; equal by both.
package com.e1c.g5rt.types.utils;

public final class QName extends Name {

	static final String SEPARATOR = "::";

	private final Namespace namespace;

	private QName(Namespace namespace, String name) {
		super(name);
		this.namespace = namespace;
	}

	public static QName create(Namespace namespace, String name) {
		return new QName(namespace, name);
	}

	public String getFullName() {
		return namespace.asString() + SEPARATOR + name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QName && getFullName().equals(((QName) o).getFullName());
	}

	@Override
	public int hashCode() {
		return getFullName().hashCode();
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
