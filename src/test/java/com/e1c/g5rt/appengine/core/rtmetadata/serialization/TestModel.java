/*
 * Defines the metadata model shared by the serialization tests and the helpers that wire the
 * library through its factories. Node is one map-backed class that serves as both builder and
 * result. Project, Document, UiInfo and AutoForm are annotated interfaces, and the default getters
 * of Project and Document read that map through Properties. BUILDERS maps type names to builder
 * suppliers, and SPECS supplies G5 type specs. write, read and predicate each obtain their object
 * through REGISTRY, whose provider calls registry() and so builds a new registry on every get().
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdArray;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdMap;
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath;
import com.e1c.g5rt.appengine.core.mdd.model.markup.DynamicProperty;
import com.e1c.g5rt.appengine.core.mdd.model.markup.MdClass;
import com.e1c.g5rt.appengine.core.mdd.model.markup.RtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.markup.SerializableProperty;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataBuilder;
import com.e1c.g5rt.appengine.core.mdd.model.spi.RtMetadataProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.EnvironmentKind;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.component.SpiItemsFactory;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataDeserializerFactory;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.RtMetadataSerializerFactory;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.SerializableCheckerFactory;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.SerializerRegistry;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal.SerializerRegistryFactory;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.TypeClassProvider;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5AnnotationType;
import com.e1c.g5rt.types.G5EnumType;
import com.e1c.g5rt.types.G5TypeSet;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.types.utils.QNames;
import com.e1c.g5rt.types.utils.VisibilityScope;
import com.e1c.g5rt.types.vals.G5Annotation;
import com.e1c.g5rt.types.vals.IG5EnumItem;
import com.e1c.g5rt.utils.common.G5CompatibilityMode;
import com.e1c.g5rt.utils.common.Term;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import java8.util.function.Supplier;

import javax.inject.Provider;

import org.threeten.bp.LocalDate;

/**
 * The tests' own small metadata model, as a caller holds it, and the library wired as a caller
 * wires it, through the committed factories.
 */
public final class TestModel {

	/**
	 * Lets the interfaces' default getters reach Node's map without depending on Node.
	 */
	public interface Properties {
		<T> T get(String property);
	}

	/**
	 * Builder and object in one, as the deserializer binds the builder itself to a "_ref" id.
	 */
	public abstract static class Node implements RtMetadataBuilder, IRtMetadata, Properties {
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public void set(String property, Object value) {
			properties.put(property, value);
		}

		@Override
		public IRtMetadata build() {
			// The deserializer's result is the builder instance itself. This is why tests can
			// assert the identity of shared children.
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T get(String property) {
			return (T) properties.get(property);
		}

		/**
		 * Returns Node rather than the subclass, so a chain of calls ends in a Node, which the
		 * tests hand to write or declare as Node.
		 */
		public Node with(String property, Object value) {
			set(property, value);
			return this;
		}
	}

	/**
	 * rawtypes is suppressed for the raw MdList returned by raw().
	 */
	@RtMetadata(typeName = "Project")
	@MdClass(name = "Project")
	@SuppressWarnings("rawtypes")
	public interface Project extends IRtMetadata, Properties {
		@SerializableProperty
		default String name() {
			return get("name");
		}

		@SerializableProperty
		@Nullable
		default String comment() {
			return get("comment");
		}

		@SerializableProperty
		@DynamicProperty
		default String computed() {
			return "computed";
		}

		@SerializableProperty
		@Nullable
		default Integer count() {
			return get("count");
		}

		@SerializableProperty
		@Nullable
		default UUID id() {
			return get("id");
		}

		@SerializableProperty
		@Nullable
		default LocalDate created() {
			return get("created");
		}

		@SerializableProperty
		@Nullable
		default Term title() {
			return get("title");
		}

		@SerializableProperty
		@Nullable
		default VisibilityScope scope() {
			return get("scope");
		}

		@SerializableProperty
		@Nullable
		default G5CompatibilityMode compatibilityMode() {
			return get("compatibilityMode");
		}

		@SerializableProperty
		@Nullable
		default EnvironmentKind environmentKind() {
			return get("environmentKind");
		}

		@SerializableProperty
		@Nullable
		default Namespace namespace() {
			return get("namespace");
		}

		@SerializableProperty
		@Nullable
		default Document main() {
			return get("main");
		}

		@SerializableProperty
		@Nullable
		default MdList<Document> documents() {
			return get("documents");
		}

		@SerializableProperty
		@Nullable
		default MdArray<Document> archive() {
			return get("archive");
		}

		@SerializableProperty
		@Nullable
		default IG5Type type() {
			return get("type");
		}

		@SerializableProperty
		@Nullable
		default G5TypeSet typeSet() {
			return get("typeSet");
		}

		@SerializableProperty
		@Nullable
		default IG5EnumItem enumItem() {
			return get("enumItem");
		}

		@SerializableProperty
		@Nullable
		default G5Annotation annotation() {
			return get("annotation");
		}

		@SerializableProperty
		@Nullable
		default QName qname() {
			return get("qname");
		}

		@SerializableProperty
		@Nullable
		default MdList<QNames> names() {
			return get("names");
		}

		@SerializableProperty
		@Nullable
		default RtMetadataPath path() {
			return get("path");
		}

		/**
		 * Raw MdList: its elements carry no declared type. Tests use it for an ArrayList and for a
		 * Long.
		 */
		@SerializableProperty
		@Nullable
		default MdList raw() {
			return get("raw");
		}

		@SerializableProperty
		@Nullable
		default MdMap<String, MdList<String>> tags() {
			return get("tags");
		}

		@SerializableProperty
		@Nullable
		default MdMap<String, MdList<Integer>> sizes() {
			return get("sizes");
		}

		/**
		 * Object keys let one map hold keys of different classes, for example "a" and 2.
		 */
		@SerializableProperty
		@Nullable
		default MdMap<Object, Integer> counts() {
			return get("counts");
		}
	}

	@RtMetadata(typeName = "Document")
	@MdClass(name = "Document")
	public interface Document extends IRtMetadata, Properties {
		@SerializableProperty
		default String name() {
			return get("name");
		}
	}

	/**
	 * Its legacy fields are read by the builder's class name alone.
	 */
	@RtMetadata(typeName = "UiInfo")
	@MdClass(name = "UiInfo")
	public interface UiInfo extends IRtMetadata {
	}

	@RtMetadata(typeName = "AutoForm")
	@MdClass(name = "AutoForm")
	public interface AutoForm extends IRtMetadata {
	}

	public static final class ProjectBuilder extends Node implements Project {
	}

	public static final class DocumentBuilder extends Node implements Document {
	}

	/**
	 * UiInfo's legacy fields are read by this builder's class name, so renaming the class changes
	 * how they are read.
	 */
	public static final class TypeGenInfoForUiComponentBuilder extends Node implements UiInfo {
	}

	public static final class EntityAutoFormTypeGenInfoBuilder extends Node implements AutoForm {
	}

	static final RtMetadataProvider BUILDERS = () -> Map.<String, Supplier<RtMetadataBuilder>>of(
			"Project", ProjectBuilder::new,
			"Document", DocumentBuilder::new,
			"UiInfo", TypeGenInfoForUiComponentBuilder::new,
			"AutoForm", EntityAutoFormTypeGenInfoBuilder::new);

	/**
	 * Each key in SPECS is the name passed to the spec's constructor. read resolves ids, and the
	 * full names of qualified names, through that map.
	 */
	static final G5TypeSpec STRING = new G5TypeSpec("String");
	static final G5TypeSpec LIST = new G5TypeSpec("List", 1);
	/**
	 * Fixed id of the one item given to COLOR. The deserializer test fetches the item by this id
	 * on both sides.
	 */
	static final UUID RED = UUID.fromString("6b1f0c2e-8d4a-4f3b-9e2d-1c5a7b9d0e3f");
	static final G5EnumType COLOR = new G5EnumType("Color", RED);
	static final G5AnnotationType MARK = new G5AnnotationType("Mark");
	static final Map<String, G5TypeSpec> SPECS = Map.of("String", STRING, "List", LIST, "Color", COLOR, "Mark", MARK);

	/**
	 * Nothing is cached: each get() calls registry() and builds a new registry from the four model
	 * interfaces.
	 */
	static final Provider<SerializerRegistry> REGISTRY =
			() -> registry(Project.class, Document.class, UiInfo.class, AutoForm.class);

	private TestModel() {
	}

	static SerializerRegistry registry(Class<?>... classes) {
		// Wraps the given classes in one TypeClassProvider. Calling get() at once makes an
		// unusable class throw from this call.
		TypeClassProvider provider = () -> Set.of(classes);
		return SerializerRegistryFactory.create(() -> Set.of(provider), SpiItemsFactory.create()).get();
	}

	static String write(Object metadata) {
		// The factory takes a Provider of the registry, and get() returns the serializer.
		ByteString bytes = RtMetadataSerializerFactory.create(REGISTRY).get().serialize(metadata);
		return new String(bytes.asUnsafeByteArray(), UTF_8);
	}

	/**
	 * Reads JSON written by the serializer, or by hand with ' for ".
	 */
	@SuppressWarnings("unchecked")
	static <T> T read(String json) {
		MetadataDeserializer deserializer =
				RtMetadataDeserializerFactory.create(REGISTRY, () -> Set.of(BUILDERS)).get();
		// Every single quote becomes a double quote, so hand-written JSON cannot contain a literal
		// apostrophe inside a string. A name missing from SPECS reaches the library as null from
		// Map.get.
		return (T) deserializer.deserialize(ByteString.copyFrom(json.replace('\'', '"').getBytes(UTF_8)),
				SPECS::get, qname -> SPECS.get(qname.getFullName()));
	}

	static ObjectPredicate predicate() {
		return SerializableCheckerFactory.create(REGISTRY).get();
	}
}
