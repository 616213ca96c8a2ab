package com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi;

import java.util.Set;

/**
 * Provides a set of classes.
 */
public interface TypeClassProvider {
    /**
     * Returns the classes this provider contributes; the interface itself places no rule on
     * whether the set may be empty.
     */
    Set<Class<?>> getClasses();
}
