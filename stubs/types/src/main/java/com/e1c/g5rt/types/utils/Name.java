// Stand-in for the outside module com.e1c.g5rt.types: a name with no namespace, equal by its text.
package com.e1c.g5rt.types.utils;

public class Name {

	final String name;

	Name(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == Name.class && name.equals(((Name) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
