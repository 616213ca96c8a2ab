// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: finds the type that
// carries @RtMetadata among a class and its supertypes.
package com.e1c.g5rt.appengine.core.mdd.model.rtmetadata;

import com.e1c.g5rt.appengine.core.mdd.model.markup.RtMetadata;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public final class RtMetadataClasses {

	private RtMetadataClasses() {
	}

	/**
	 * Searches the class, then its supertypes nearest first; with none annotated, gives the class
	 * itself.
	 */
	public static Class<?> getMetadataClass(Class<?> type) {
		Deque<Class<?>> pending = new ArrayDeque<>();
		pending.add(type);
		while (!pending.isEmpty()) {
			Class<?> next = pending.remove();
			if (next.isAnnotationPresent(RtMetadata.class)) {
				return next;
			}
			if (next.getSuperclass() != null) {
				pending.add(next.getSuperclass());
			}
			pending.addAll(Arrays.asList(next.getInterfaces()));
		}
		return type;
	}
}
