/**
 * Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: annotations, preconditions,
 * terms and pairs; passes Guava, ThreeTen Backport and streamsupport on to its readers.
 */
module com.e1c.g5rt.appengine.core.commons {
	requires transitive com.google.common;
	requires transitive org.threeten.bp;
	requires transitive streamsupport;

	exports com.e1c.annotations;
	exports com.e1c.g5rt.utils.common;
	exports com.e1c.g5rt.utils.common.collections;
}
