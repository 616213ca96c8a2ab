// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: gives a metadata type
// the name written in "_type".
package com.e1c.g5rt.appengine.core.mdd.model.markup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RtMetadata {
	String typeName();
}
