// Stand-in for the outside module com.e1c.g5rt.types: a qualified name in English and Russian,
// equal by its namespaces and its name.
package com.e1c.g5rt.types.utils;

import com.e1c.g5rt.utils.common.Term;

import java.util.Objects;

public final class QNames {

	private final NamespaceTerm namespace;

	private final Term name;

	private QNames(NamespaceTerm namespace, Term name) {
		this.namespace = namespace;
		this.name = name;
	}

	public static QNames create(NamespaceTerm namespace, Term name) {
		return new QNames(namespace, name);
	}

	public Namespace enNamespace() {
		return namespace.en();
	}

	public Namespace ruNamespace() {
		return namespace.ru();
	}

	public Term getName() {
		return name;
	}

	/**
	 * True when the name, without its namespace, reads the same in both languages.
	 */
	public boolean isNameSameInTwoLangs() {
		return name.en().equals(name.ru());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QNames && namespace.equals(((QNames) o).namespace) && name.equals(((QNames) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, name);
	}

	@Override
	public String toString() {
		return namespace + ":" + name;
	}
}
