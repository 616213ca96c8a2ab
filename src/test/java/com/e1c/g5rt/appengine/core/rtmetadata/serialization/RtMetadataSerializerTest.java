/*
 * Tests the JSON written for metadata objects. It covers the type tag placed first, plain
 * properties, and "_ref" ids for a child reached twice. It checks that an unset @Nullable property
 * and a @DynamicProperty are left out. It expects failures for a null getter without @Nullable and
 * for a root without @RtMetadata. Round trips cover nested generic maps, a map with mixed key
 * types, and a child shared through an MdArray.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.read;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdMap;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.DocumentBuilder;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Node;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Project;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.ProjectBuilder;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataSerializer.RtMetadataSerializerException;
import com.e1c.g5rt.types.utils.VisibilityScope;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RtMetadataSerializerTest {

	@Test
	void writesTypePropertiesAndRefOfSharedChild() {
		Node shared = new DocumentBuilder().with("name", "Invoice");
		Node project = new ProjectBuilder().with("name", "Shop").with("count", 3)
				.with("scope", VisibilityScope.LOCAL).with("main", shared)
				.with("documents", MdCollections.toMdList(List.of(shared, new DocumentBuilder().with("name", "Order"))));

		String json = write(project);

		// "_type" is expected as the very first key of the root object.
		assertTrue(json.startsWith("{\"_type\":\"Project\""), json);
		// The shared document is expected in full once, carrying "_ref":"0", and then as a bare
		// {"_ref":"0"}. Order, reached only once, is expected without any "_ref".
		for (String entry : List.of("\"name\":\"Shop\"", "\"count\":3", "\"scope\":\"LOCAL\"",
				"{\"_ref\":\"0\",\"_type\":\"Document\",\"name\":\"Invoice\"}", "{\"_ref\":\"0\"}",
				"{\"_type\":\"Document\",\"name\":\"Order\"}")) {
			assertTrue(json.contains(entry), entry + " in " + json);
		}
		// comment is @Nullable and never set, and computed is @DynamicProperty. Neither is
		// expected in the JSON, although computed's getter returns a value.
		assertFalse(json.contains("comment"), json);
		assertFalse(json.contains("computed"), json);
	}

	@Test
	void rejectsNullFromGetterWithoutNullableAndRootWithoutRtMetadata() {
		// A new ProjectBuilder has no name, and name() lacks @Nullable, so the null it returns
		// must be an error that names the getter.
		RtMetadataSerializerException noName =
				assertThrows(RtMetadataSerializerException.class, () -> write(new ProjectBuilder()));
		assertTrue(noName.getMessage().contains("Unexpected null while calling 'name'"), noName.getMessage());

		// The anonymous Node subclass implements no interface annotated with @RtMetadata.
		RtMetadataSerializerException noAnnotation =
				assertThrows(RtMetadataSerializerException.class, () -> write(new Node() { }));
		assertTrue(noAnnotation.getMessage().contains("expected to have RtMetadata annotation"),
				noAnnotation.getMessage());
	}

	@Test
	void nestedGenericTypesKeepTheirOwnTypeArguments() {
		// tags and sizes differ only in the list element type. Reading back checks that each map
		// keeps its own element type, String or Integer, instead of one type leaking into the
		// other.
		MdMap<String, Object> tags = MdCollections.toMdMap(Map.of("a", MdCollections.toMdList(List.of("x", "y"))));
		MdMap<String, Object> sizes = MdCollections.toMdMap(Map.of("b", MdCollections.toMdList(List.of(1, 2))));

		Project read = read(write(new ProjectBuilder().with("name", "P").with("tags", tags).with("sizes", sizes)));

		assertEquals(tags, read.tags());
		assertEquals(sizes, read.sizes());
	}

	@Test
	void mapWithObjectKeysIsWrittenAsTheReaderReadsIt() {
		// Under the Object key type, the keys "a" and 2 have different classes, and both must
		// survive the round trip.
		MdMap<Object, Integer> counts = MdCollections.toMdMap(Map.of("a", 1, 2, 3));

		Project read = read(write(new ProjectBuilder().with("name", "P").with("counts", counts)));

		assertEquals(counts, read.counts());
	}

	@Test
	void childInMdArrayIsSharedByRef() {
		Node shared = new DocumentBuilder().with("name", "Invoice");
		Node project = new ProjectBuilder().with("name", "P").with("main", shared)
				.with("archive", MdCollections.toMdArray(List.of(shared)));

		Project read = read(write(project));

		// As with MdList, a child reached once through main and once through an MdArray must come
		// back as one object.
		assertSame(read.main(), read.archive().get(0));
	}
}
