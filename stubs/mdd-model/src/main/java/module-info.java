/**
 * Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: metadata collections,
 * markup annotations, builders and paths.
 */
module com.e1c.g5rt.appengine.core.mdd.model {
	requires transitive com.e1c.g5rt.appengine.core.commons;

	exports com.e1c.g5rt.appengine.core.mdd.model.collections;
	exports com.e1c.g5rt.appengine.core.mdd.model.markup;
	exports com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;
	exports com.e1c.g5rt.appengine.core.mdd.model.spi;
	exports com.e1c.g5rt.appengine.core.mdd.model.id;
}
