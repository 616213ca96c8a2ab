// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: marks a type whose
// parameters are non-null unless marked @Nullable.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ParametersAreNonnullByDefault {
}
