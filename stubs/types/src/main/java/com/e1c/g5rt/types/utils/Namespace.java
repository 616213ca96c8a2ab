// Stand-in for the outside module com.e1c.g5rt.types: a namespace, equal by its text.
package com.e1c.g5rt.types.utils;

public final class Namespace {

	private final String text;

	private Namespace(String text) {
		this.text = text;
	}

	public static Namespace create(String text) {
		return new Namespace(text);
	}

	public String asString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Namespace && text.equals(((Namespace) o).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
