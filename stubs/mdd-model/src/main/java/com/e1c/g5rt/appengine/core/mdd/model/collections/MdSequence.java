// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: the read-only copy of a
// list that MdList and MdArray share.
package com.e1c.g5rt.appengine.core.mdd.model.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

abstract class MdSequence<E> extends AbstractList<E> {

	private final List<E> items;

	MdSequence(List<? extends E> items) {
		this.items = new ArrayList<>(items);
	}

	@Override
	public E get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}
}
