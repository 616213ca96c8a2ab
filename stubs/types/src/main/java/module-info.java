/**
 * Stand-in for the outside module com.e1c.g5rt.types: types written by id and resolved through a
 * spec provider, enum items, annotations, namespaces and qualified names.
 */
module com.e1c.g5rt.types {
	requires transitive com.e1c.g5rt.appengine.core.commons;

	exports com.e1c.g5rt.types;
	exports com.e1c.g5rt.types.base;
	exports com.e1c.g5rt.types.serv;
	exports com.e1c.g5rt.types.utils;
	exports com.e1c.g5rt.types.vals;
}
