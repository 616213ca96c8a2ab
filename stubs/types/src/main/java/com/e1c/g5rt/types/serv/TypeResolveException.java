// Stand-in for the outside module com.e1c.g5rt.types: a type id that could not be resolved, and why.
package com.e1c.g5rt.types.serv;

public class TypeResolveException extends RuntimeException {

	public enum ErrorKind {
		UNKNOWN_TYPE,
		NO_GEN_ARGS
	}

	private final ErrorKind kind;

	public TypeResolveException(ErrorKind kind, String typeId) {
		super(kind + ": " + typeId);
		this.kind = kind;
	}

	public ErrorKind getKind() {
		return kind;
	}
}
