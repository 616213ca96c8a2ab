// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: marks a method result or a
// parameter that may be null; kept at run time, as the serializer reads it by reflection.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Nullable {
}
