/*
 * Tests reading metadata JSON through TestModel's read and write helpers. The first test
 * round-trips a Project holding plain values, a shared document and G5 values. The second covers
 * legacy field names and values that are turned into current properties. The third covers the
 * errors for an unknown type, an unknown field and trailing input.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.COLOR;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.LIST;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.MARK;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.RED;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.STRING;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.read;
import static com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.rtmetadata.api.EnvironmentKind;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.DocumentBuilder;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Node;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.Project;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.TestModel.ProjectBuilder;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataDeserializer.RtMetadataDeserializationException;
import com.e1c.g5rt.types.G5TypeSet;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.StdInterfaceNs;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.types.utils.VisibilityScope;
import com.e1c.g5rt.utils.common.G5CompatibilityMode;
import com.e1c.g5rt.utils.common.Term;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalDate;

class RtMetadataDeserializerTest {

	@Test
	void readsBackValuesSharedChildAndG5Values() {
		Node shared = new DocumentBuilder().with("name", "Invoice");
		UUID id = UUID.randomUUID();
		IG5Type rawList = IG5Type.makeRaw(LIST);
		G5TypeSet typeSet = new G5TypeSet(List.of(IG5Type.makeRaw(STRING), COLOR));
		// shared is both main and the only element of documents. The G5 values are read back
		// through the SPECS lookups in TestModel, so their specs must be listed in SPECS.
		Node project = new ProjectBuilder().with("name", "Shop").with("count", 3).with("id", id)
				.with("created", LocalDate.of(2026, 12, 12)).with("title", Term.term("Shop", "Magazin"))
				.with("scope", VisibilityScope.LOCAL).with("main", shared)
				.with("documents", MdCollections.toMdList(List.of(shared)))
				.with("type", rawList).with("typeSet", typeSet).with("enumItem", COLOR.getById(RED))
				.with("annotation", MARK.createValue());

		Project read = read(write(project));

		assertEquals("Shop", read.name());
		assertEquals(3, read.count());
		assertEquals(id, read.id());
		assertEquals(LocalDate.of(2026, 12, 12), read.created());
		assertEquals(Term.term("Shop", "Magazin"), read.title());
		assertEquals(VisibilityScope.LOCAL, read.scope());
		assertEquals("Invoice", read.main().name());
		// assertSame, not assertEquals: both places must hold the one object built when the
		// document was first read.
		assertSame(read.main(), read.documents().get(0));
		assertEquals(rawList, read.type());
		assertEquals(typeSet, read.typeSet());
		// The enum item must come back as the same item object that COLOR gives for RED, not
		// merely an equal one.
		assertSame(COLOR.getById(RED), read.enumItem());
		// Compared with equals, since each side calls createValue separately.
		assertEquals(MARK.createValue(), read.annotation());
	}

	@Test
	void upgradesLegacyFields() {
		// Legacy input: environment CLIENT with availableForClient true is expected to become
		// SERVER, subsystemId to become the namespace, and PUBLIC to become PROJECT.
		// compatibilityMode, absent from the input, is expected to read as CMODE_2_0.
		Project first = read("{'_type':'Project','name':'P','environment':'CLIENT','availableForClient':true,"
				+ "'subsystemId':'shop','scope':'PUBLIC'}");
		assertEquals(EnvironmentKind.SERVER, first.environmentKind());
		assertEquals(Namespace.create("shop"), first.namespace());
		assertEquals(VisibilityScope.PROJECT, first.scope());
		assertEquals(G5CompatibilityMode.CMODE_2_0, first.compatibilityMode());

		// executionSite gives the environment kind directly, and PRIVATE is expected to become
		// LOCAL.
		Project second = read("{'_type':'Project','name':'P','executionSite':'SERVER','scope':'PRIVATE'}");
		assertEquals(EnvironmentKind.SERVER, second.environmentKind());
		assertEquals(VisibilityScope.LOCAL, second.scope());

		// With no scope in the input, PROJECT is still expected.
		assertEquals(VisibilityScope.PROJECT, ((Project) read("{'_type':'Project','name':'P'}")).scope());

		// UiInfo and AutoForm have no getters, so their values are checked through Node.get.
		// cfgObjectType Button becomes "InterfaceComponent" plus a baseTypeName in the standard
		// namespace. A baseType without "::" also lands in that namespace, while "shop::Panel"
		// takes its namespace from the part before "::".
		Namespace std = StdInterfaceNs.STD_INTERFACE.en();
		Node button = read("{'_type':'UiInfo','cfgObjectType':'Button'}");
		assertEquals("InterfaceComponent", button.get("cfgObjectType"));
		assertEquals(QName.create(std, "Button"), button.get("baseTypeName"));
		Node bare = read("{'_type':'UiInfo','baseType':'Panel'}");
		assertEquals(QName.create(std, "Panel"), bare.get("baseTypeName"));
		Node qualified = read("{'_type':'UiInfo','baseType':'shop::Panel'}");
		assertEquals(QName.create(Namespace.create("shop"), "Panel"), qualified.get("baseTypeName"));

		Node autoForm = read("{'_type':'AutoForm','autoFormCfgObjectType':'Catalog'}");
		assertEquals(QName.create(std, "Catalog"), autoForm.get("autoFormCfgObjectTypeName"));
	}

	@Test
	void rejectsUnknownTypeUnknownFieldAndExtraData() {
		// Each row holds an input and a fragment the message must contain. The last row has a
		// second value after the first object, so read must reject trailing input rather than stop
		// after one object.
		for (String[] json : new String[][] {
				{"{'_type':'Nothing'}", "No runtime metadata registered for 'Nothing'"},
				{"{'_type':'Project','name':'P','color':'red'}", "No method color found"},
				{"{'_type':'Document','name':'D'} {}", "Extra data"}}) {
			RtMetadataDeserializationException e =
					assertThrows(RtMetadataDeserializationException.class, () -> read(json[0]));
			// The actual message is passed as the failure text, so a mismatch shows what was
			// thrown.
			assertTrue(e.getMessage().contains(json[1]), e.getMessage());
		}
	}
}
