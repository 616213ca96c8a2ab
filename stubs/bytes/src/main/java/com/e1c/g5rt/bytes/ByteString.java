// Stand-in for the outside module com.e1c.g5rt.bytes: bytes that are copied in, handed out as the
// backing array on request, and converted to and from Base64.
package com.e1c.g5rt.bytes;

import java.util.Arrays;
import java.util.Base64;

public final class ByteString {

	private final byte[] bytes;

	private ByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	public static ByteString copyFrom(byte[] bytes) {
		return new ByteString(bytes.clone());
	}

	public static ByteString copyFromBase64String(String text) {
		return new ByteString(Base64.getDecoder().decode(text));
	}

	/**
	 * The backing array itself, not a copy: the caller must not change it.
	 */
	public byte[] asUnsafeByteArray() {
		return bytes;
	}

	public String toBase64String() {
		return Base64.getEncoder().encodeToString(bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
