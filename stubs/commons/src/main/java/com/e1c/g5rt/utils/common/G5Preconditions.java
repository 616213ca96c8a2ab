// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: argument checks that throw
// IllegalArgumentException.
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {

	private G5Preconditions() {
	}

	public static <T> T checkArgumentNotNull(T value) {
		if (value == null) {
			throw new IllegalArgumentException("Argument is null");
		}
		return value;
	}

	public static String checkIsNotNullOrEmpty(String value) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("String is null or empty");
		}
		return value;
	}
}
