/*
 * Declares a single test that accepts or rejects any object.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

public interface ObjectPredicate {
	boolean test(Object o);
}
