/*
 * Builds a small project with two documents, one of them referenced from two places. It writes the
 * project to JSON with the serializer from a Dagger component, then reads it back with the
 * deserializer. Project and Document are annotated interfaces that declare the serializable
 * properties. ProjectBuilder and DocumentBuilder implement them over one shared property map, so
 * the object the deserializer fills is also the object it returns. ExampleModule registers both
 * interfaces as type classes and maps each type name to a builder supplier, and the component
 * joins it with SerializationModule. main then checks that the shared document comes back as one
 * object and tries the ObjectPredicate on two values.
 */
package example;

import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.mdd.model.markup.MdClass;
import com.e1c.g5rt.appengine.core.mdd.model.markup.RtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.markup.SerializableProperty;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataBuilder;
import com.e1c.g5rt.appengine.core.mdd.model.spi.RtMetadataProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.ObjectPredicate;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.component.SerializationModule;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.TypeClassProvider;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.types.utils.VisibilityScope;

import dagger.Component;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import java8.util.function.Supplier;

/**
 * A caller of the library: its own small model, wired with SerializationModule by Dagger, written
 * to JSON and read back.
 */
public final class Example {

	/**
	 * The type name "Project" is also the key that builders() maps to ProjectBuilder. The two must
	 * stay equal for a written "Project" to find its builder when read.
	 */
	@RtMetadata(typeName = "Project")
	@MdClass(name = "Project")
	public interface Project extends IRtMetadata {
		@SerializableProperty
		String name();

		@SerializableProperty
		UUID id();

		@SerializableProperty
		VisibilityScope scope();

		@SerializableProperty
		QName baseType();

		@SerializableProperty
		MdList<Document> documents();

		/**
		 * In main this is the same object as the first element of documents(). After reading, main
		 * checks that the identity survives.
		 */
		@SerializableProperty
		Document mainDocument();
	}

	@RtMetadata(typeName = "Document")
	@MdClass(name = "Document")
	public interface Document extends IRtMetadata {
		@SerializableProperty
		String name();
	}

	/**
	 * Builder and object in one: the deserializer binds the builder itself to a "_ref" id, so
	 * build() returns it.
	 */
	abstract static class Builder implements RtMetadataBuilder {
		/**
		 * Holds every value set by name. A getter whose name was never set gets null.
		 */
		private final Map<String, Object> properties = new HashMap<>();

		@Override
		public void set(String property, Object value) {
			// A repeated name replaces the earlier value.
			properties.put(property, value);
		}

		@Override
		public IRtMetadata build() {
			// The cast succeeds only because each concrete subclass also implements Project or
			// Document. A subclass that implements neither would throw ClassCastException here.
			return (IRtMetadata) this;
		}

		@SuppressWarnings("unchecked")
		<T> T get(String property) {
			// T is inferred from the calling getter's return type. A value of the wrong type
			// stored under that name therefore fails with ClassCastException in the getter, not
			// here.
			return (T) properties.get(property);
		}

		@Override
		public String toString() {
			// Gives, for example, "DocumentBuilder{name=Invoice}", which is the form main prints
			// after reading back.
			return getClass().getSimpleName() + properties;
		}
	}

	/**
	 * Each getter reads the key with the same name as the method, so set() calls must use exactly
	 * these names, for example "mainDocument".
	 */
	static final class ProjectBuilder extends Builder implements Project {
		@Override
		public String name() {
			return get("name");
		}

		@Override
		public UUID id() {
			return get("id");
		}

		@Override
		public VisibilityScope scope() {
			return get("scope");
		}

		@Override
		public QName baseType() {
			return get("baseType");
		}

		@Override
		public MdList<Document> documents() {
			return get("documents");
		}

		@Override
		public Document mainDocument() {
			return get("mainDocument");
		}
	}

	static final class DocumentBuilder extends Builder implements Document {
		@Override
		public String name() {
			return get("name");
		}
	}

	@dagger.Module
	interface ExampleModule {
		@Provides
		@IntoSet
		static TypeClassProvider typeClasses() {
			return () -> Set.of(Project.class, Document.class);
		}

		@Provides
		@IntoSet
		static RtMetadataProvider builders() {
			// Keys are the @RtMetadata type names, and each supplier creates a new builder when it
			// is called.
			return () -> Map.<String, Supplier<RtMetadataBuilder>>of(
					"Project", ProjectBuilder::new,
					"Document", DocumentBuilder::new);
		}
	}

	/**
	 * Dagger generates DaggerExample_ExampleComponent from this nested interface. The generated
	 * name joins the enclosing class and the interface with an underscore.
	 */
	@Component(modules = {SerializationModule.class, ExampleModule.class})
	interface ExampleComponent {
		MetadataSerializer serializer();

		MetadataDeserializer deserializer();

		ObjectPredicate predicate();
	}

	public static void main(String[] args) {
		// create() works without arguments because every provider in ExampleModule is static.
		ExampleComponent component = DaggerExample_ExampleComponent.create();

		DocumentBuilder invoice = new DocumentBuilder();
		invoice.set("name", "Invoice");
		DocumentBuilder order = new DocumentBuilder();
		order.set("name", "Order");
		ProjectBuilder project = new ProjectBuilder();
		project.set("name", "Shop");
		// A fixed UUID keeps the printed JSON the same on every run.
		project.set("id", UUID.fromString("3f2c8a1e-0b6d-4e8a-9c1f-2a7b5d4e6f80"));
		project.set("scope", VisibilityScope.LOCAL);
		project.set("baseType", QName.create(Namespace.create("shop"), "Catalog"));
		project.set("documents", MdCollections.toMdList(List.of(invoice, order)));
		// The invoice is referenced from two places, so it is written once and then by "_ref".
		project.set("mainDocument", invoice);

		// project is accepted because ProjectBuilder implements Project, which carries
		// @RtMetadata.
		ByteString bytes = component.serializer().serialize(project);
		// The returned array is only read here and decoded as UTF-8, never changed.
		System.out.println("JSON: " + new String(bytes.asUnsafeByteArray(), StandardCharsets.UTF_8));

		// The two lambdas would resolve G5 type ids and qualified names. This model has no G5
		// types, so they fail loudly if they are ever reached.
		Project read = (Project) component.deserializer().deserialize(bytes,
				id -> { throw new IllegalStateException("No G5 types in this model: " + id); },
				qname -> { throw new IllegalStateException("No G5 types in this model: " + qname); });
		System.out.println("Read back: " + read);
		// == tests identity: true means the second reference was resolved to the very builder
		// created for the first, not to a copy.
		System.out.println("The main document is the first document, one object: "
				+ (read.mainDocument() == read.documents().get(0)));

		ObjectPredicate predicate = component.predicate();
		// SerializerRegistryTest expects this to be true for a QName and false for a plain Object.
		System.out.println("ObjectPredicate for a QName: " + predicate.test(read.baseType()));
		System.out.println("ObjectPredicate for a plain Object: " + predicate.test(new Object()));
	}
}
