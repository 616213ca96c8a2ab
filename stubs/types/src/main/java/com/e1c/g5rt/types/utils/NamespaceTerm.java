// Stand-in for the outside module com.e1c.g5rt.types: a namespace in English and Russian, equal by
// both.
package com.e1c.g5rt.types.utils;

import java.util.Objects;

public final class NamespaceTerm {

	private final Namespace en;

	private final Namespace ru;

	private NamespaceTerm(Namespace en, Namespace ru) {
		this.en = en;
		this.ru = ru;
	}

	public static NamespaceTerm create(String namespace) {
		return create(Namespace.create(namespace));
	}

	/**
	 * The same namespace in both languages.
	 */
	public static NamespaceTerm create(Namespace namespace) {
		return new NamespaceTerm(namespace, namespace);
	}

	public static NamespaceTerm create(Namespace en, Namespace ru) {
		return new NamespaceTerm(en, ru);
	}

	public Namespace en() {
		return en;
	}

	public Namespace ru() {
		return ru;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NamespaceTerm && en.equals(((NamespaceTerm) o).en) && ru.equals(((NamespaceTerm) o).ru);
	}

	@Override
	public int hashCode() {
		return Objects.hash(en, ru);
	}

	@Override
	public String toString() {
		return en + "/" + ru;
	}
}
