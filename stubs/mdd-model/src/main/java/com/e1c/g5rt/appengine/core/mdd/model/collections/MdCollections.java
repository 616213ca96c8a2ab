// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: makes the metadata
// collections from plain lists and maps.
package com.e1c.g5rt.appengine.core.mdd.model.collections;

import java.util.List;
import java.util.Map;

public final class MdCollections {

	private MdCollections() {
	}

	public static <E> MdList<E> fromList(List<? extends E> list) {
		return new MdList<>(list);
	}

	public static <E> MdList<E> toMdList(List<? extends E> list) {
		return fromList(list);
	}

	public static <E> MdArray<E> toMdArray(List<? extends E> list) {
		return new MdArray<>(list);
	}

	public static <K, V> MdMap<K, V> toMdMap(Map<? extends K, ? extends V> map) {
		return new MdMap<>(map);
	}
}
