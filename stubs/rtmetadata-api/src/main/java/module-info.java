/**
 * Stand-in for the outside module com.e1c.g5rt.appengine.core.rtmetadata.api: the environment kinds.
 */
module com.e1c.g5rt.appengine.core.rtmetadata.api {
	requires transitive com.e1c.g5rt.appengine.core.commons;

	exports com.e1c.g5rt.appengine.core.rtmetadata.api;
}
