// Stand-in for the outside module com.e1c.g5rt.appengine.core.mdd.model: the path of a metadata
// object as its names from the root, written joined by '/'.
package com.e1c.g5rt.appengine.core.mdd.model.id;

import java.util.Arrays;
import java.util.List;

public final class RtMetadataPath {

	private final List<String> segments;

	public RtMetadataPath(List<String> segments) {
		this.segments = List.copyOf(segments);
	}

	public String serializeToString() {
		return String.join("/", segments);
	}

	public static RtMetadataPath deserializeFromString(String text) {
		return new RtMetadataPath(Arrays.asList(text.split("/", -1)));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RtMetadataPath && segments.equals(((RtMetadataPath) o).segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	@Override
	public String toString() {
		return serializeToString();
	}
}
