/*
 * Pairs a stored value with the type name it was tagged with. wrap always tags the value.
 * wrapIfNeeded returns the value bare when the target class is the converter's input class or a
 * compatible one; for example, QName output written into a QName slot stays untagged.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import java.util.Collection;

public final class TypedValue {

		static Object wrapIfNeeded(Object value, Class<?> inputClass, Collection<Class<?>> compatibleInputClasses,
				Class<?> targetClass, String typeName) {
			if (inputClass.equals(targetClass) || compatibleInputClasses.contains(targetClass)) {
				return value;
			}
			return new TypedValue(typeName, value);
		}

		public static Object wrap(Object value, String typeName) {
			return new TypedValue(typeName, value);
		}

		private final String typeName;

		private final Object value;

		private TypedValue(String typeName, Object value) {
			this.typeName = typeName;
			this.value = value;
		}

		public String getTypeName() {
			return typeName;
		}

		public Object getValue() {
			return value;
		}
	}
