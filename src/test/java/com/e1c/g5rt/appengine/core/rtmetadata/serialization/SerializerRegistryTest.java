/*
 * Tests what the serializer registry makes possible. It checks the ObjectPredicate's answers and
 * round trips of QName, QNames, Namespace, RtMetadataPath and a raw ArrayList inside a Project. It
 * checks that Long counts as a basic type and that building a registry rejects unusable type
 * classes.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.predicate;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.read;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.registry;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.markup.MdClass;
import com.e1c.g5rt.appengine.core.mdd.model.markup.RtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Document;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Project;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.ProjectBuilder;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.NamespaceTerm;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.types.utils.QNames;
import com.e1c.g5rt.utils.common.Term;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializerRegistryTest {

	@RtMetadata(typeName = "Unmarked")
	interface Unmarked {
	}

	/**
	 * Reuses the MdClass name "Document" already taken by TestModel.Document.
	 */
	@MdClass(name = "Document")
	interface SecondDocument {
	}

	@Test
	void objectPredicateAnswersByBasicTypesAndConverters() {
		// Expected true for a String, a QName and an ArrayList, and false for a plain Object.
		ObjectPredicate predicate = predicate();
		assertTrue(predicate.test("text"));
		assertTrue(predicate.test(QName.create(Namespace.create("shop"), "Catalog")));
		assertTrue(predicate.test(new ArrayList<>()));
		assertFalse(predicate.test(new Object()));
	}

	@Test
	void convertersWriteAndReadBackValuesInsideMetadata() {
		QName qname = QName.create(Namespace.create("shop"), "Catalog");
		// Three QNames that differ in whether the namespace and the name are given in one form or
		// in two. Each must come back equal to what was written.
		QNames same = QNames.create(NamespaceTerm.create("shop"), Term.term("Catalog"));
		QNames different = QNames.create(NamespaceTerm.create(Namespace.create("shop"), Namespace.create("magazin")),
				Term.term("Catalog", "Katalog"));
		QNames sameName = QNames.create(NamespaceTerm.create(Namespace.create("shop"), Namespace.create("magazin")),
				Term.term("Catalog"));
		RtMetadataPath path = new RtMetadataPath(List.of("Shop", "Catalogs", "Goods"));
		ArrayList<Object> list = new ArrayList<>(List.of("a", qname));

		Project read = read(write(new ProjectBuilder().with("name", "P").with("qname", qname)
				.with("names", MdCollections.toMdList(List.of(same, different, sameName)))
				.with("namespace", Namespace.create("shop")).with("path", path)
				.with("raw", MdCollections.toMdList(List.of(list)))));

		assertEquals(qname, read.qname());
		assertEquals(List.of(same, different, sameName), read.names());
		assertEquals(Namespace.create("shop"), read.namespace());
		assertEquals(path, read.path());
		assertEquals(List.of(list), read.raw());
		// The raw list must come back as an ArrayList itself, not as some other List that is
		// merely equal.
		assertEquals(ArrayList.class, read.raw().get(0).getClass());
	}

	@Test
	void longIsABasicType() {
		assertTrue(predicate().test(5L));

		// List.of(5L) equals the result only if the element comes back as a Long, since
		// Long.equals gives false for an Integer 5.
		Project read = read(write(new ProjectBuilder().with("name", "P").with("raw", MdCollections.toMdList(List.of(5L)))));

		assertEquals(List.of(5L), read.raw());
	}

	@Test
	void startUpStopsOnClassWithoutMdClassAndOnRepeatedMdName() {
		IllegalArgumentException unmarked =
				assertThrows(IllegalArgumentException.class, () -> registry(Document.class, Unmarked.class));
		assertTrue(unmarked.getMessage().contains("Wrong runtime metadata class"), unmarked.getMessage());

		IllegalStateException repeated =
				assertThrows(IllegalStateException.class, () -> registry(Document.class, SecondDocument.class));
		assertTrue(repeated.getMessage().contains("Multiple md classes for Document"), repeated.getMessage());
	}
}
