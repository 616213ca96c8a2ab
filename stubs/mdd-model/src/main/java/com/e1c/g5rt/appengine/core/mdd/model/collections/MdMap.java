// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: a read-only map of
// metadata values that iterates its entries as pairs.
package com.e1c.g5rt.appengine.core.mdd.model.collections;

import com.e1c.g5rt.utils.common.collections.Pair;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MdMap<K, V> implements Iterable<Pair<K, V>> {

	private static final MdMap<?, ?> EMPTY = new MdMap<>(Collections.emptyMap());

	private final Map<K, V> entries;

	MdMap(Map<? extends K, ? extends V> entries) {
		this.entries = new LinkedHashMap<>(entries);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> MdMap<K, V> empty() {
		return (MdMap<K, V>) EMPTY;
	}

	@Override
	public Iterator<Pair<K, V>> iterator() {
		return entries.entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue())).iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MdMap && entries.equals(((MdMap<?, ?>) o).entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
