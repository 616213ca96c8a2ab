/*
 * Predicate that reports whether an object can be serialized, answering by asking the injected
 * SerializerRegistry.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.serialization.ObjectPredicate;

import javax.inject.Inject;

public final class SerializableChecker implements ObjectPredicate {

	private final SerializerRegistry registry;

	@Inject
	SerializableChecker(SerializerRegistry registry) {
		this.registry = registry;
	}

	@Override
	public boolean test(Object input) {
		// Null input throws, because the registry calls getClass on it.
		return registry.isSerializable(input);
	}

}
