// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: a read-only list of
// metadata values.
package com.e1c.g5rt.appengine.core.mdd.model.collections;

import java.util.List;

public final class MdArray<E> extends MdSequence<E> {

	MdArray(List<? extends E> items) {
		super(items);
	}
}
