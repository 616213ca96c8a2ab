/*
 * Reads a JSON byte stream back into a tree of runtime metadata objects. deserialize wraps the
 * caller's two type resolvers in a DeserializationContext and hands the bytes to a fresh
 * MetadataParser, which walks the Jackson token stream recursively. Each metadata object names its
 * class by a type tag, and each of its JSON fields is read with the generic return type of the
 * class's public no-argument method of the same name. typeRefOf turns that return type into a
 * TypeRef tree, and readValue dispatches on it. Static caches for reflection, enum constants and
 * namespace terms are shared by all parsers and threads, while back-references by id are resolved
 * only within one parse. Every read method expects the parser on the value's first token and
 * leaves it on the value's last token, so the caller's next nextToken() lands on the following
 * field or closing token.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdArray;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdCollections;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdMap;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataBuilder;
import com.e1c.g5rt.appengine.core.mdd.model.spi.RtMetadataProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.EnvironmentKind;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataDeserializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5AnnotationType;
import com.e1c.g5rt.types.G5EnumType;
import com.e1c.g5rt.types.G5TypeSet;
import com.e1c.g5rt.types.G5TypeSpec;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.NullG5Type;
import com.e1c.g5rt.types.base.StdInterfaceNs;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.serv.ITypeSpecByIdProvider;
import com.e1c.g5rt.types.serv.TypeResolveException;
import com.e1c.g5rt.types.utils.Name;
import com.e1c.g5rt.types.utils.Namespace;
import com.e1c.g5rt.types.utils.NamespaceTerm;
import com.e1c.g5rt.types.utils.NamespaceUtils;
import com.e1c.g5rt.types.utils.QName;
import com.e1c.g5rt.types.utils.VisibilityScope;
import com.e1c.g5rt.types.vals.G5Annotation;
import com.e1c.g5rt.types.vals.IG5EnumItem;
import com.e1c.g5rt.utils.common.G5CompatibilityMode;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.ISerializableEnum;
import com.e1c.g5rt.utils.common.Term;
import com.eatthepath.uuid.FastUUID;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import java8.util.function.Function;
import java8.util.function.Supplier;

import javax.inject.Inject;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * Holds the static reflection caches as well as the per-call parser, so cached TypeRef and Method
 * lookups outlive any single deserializer instance.
 */
@SuppressWarnings({"unchecked", "UnstableApiUsage", "MethodMayBeStatic"})
public final class RtMetadataDeserializer implements MetadataDeserializer {

	// Shared by every parse; each MetadataParser creates its own JsonParser from it, so parsing
	// state is never shared.
	private static final JsonFactory jsonFactory = new JsonFactory();
	// Splits "a#b" style strings into parts; callers check the part count themselves, because
	// splitToList keeps every piece, including empty ones.
	private static final Splitter hashSplitter = Splitter.on('#');

	private final SerializerRegistry registry;
	// Maps a metadata type name, as written after the type tag, to a supplier of fresh builders.
	private final Map<String, Supplier<RtMetadataBuilder>> factories = new HashMap<>();

	@Inject
	RtMetadataDeserializer(SerializerRegistry registry,
				Set<RtMetadataProvider> providers) {

		// When two providers register the same name, the later one in the set's iteration order
		// overwrites the earlier, and that order is not fixed.
		this.registry = registry;
		for (RtMetadataProvider provider : providers) {
			factories.putAll(provider.getBuilderFactories());
		}
	}

	@Override
	public IRtMetadata deserialize(ByteString bytes,
				Function<String, G5TypeSpec> typeSpecResolver,
				Function<QName, G5TypeSpec> qnameResolver) {
		// The context lets registry converters reach both resolvers and call back into this
		// deserializer for nested metadata.
		Converter.DeserializationContext context = new Converter.DeserializationContext() {

			@Override
			public Function<String, G5TypeSpec> getStringTypeSpecResolver() {
				return typeSpecResolver;
			}

			@Override
			public Function<QName, G5TypeSpec> getQNameTypeSpecResolver() {
				return qnameResolver;
			}

			@Override
			public MetadataDeserializer getSerializer() {
				return RtMetadataDeserializer.this;
			}
		};
		// A new parser per call means ids in metadataById never leak between two deserialize
		// calls.
		MetadataParser parser =
				new MetadataParser(bytes.asUnsafeByteArray(), registry, factories, context);
		return parser.parse();
	}


	// Thrown for format errors in the stream and for wrapped IOExceptions from Jackson.
	public static final class RtMetadataDeserializationException extends RuntimeException {

		private RtMetadataDeserializationException(String message) {
			super(message);
		}

		private RtMetadataDeserializationException(Exception exc) {
			super(exc);
		}
	}


	// Shared by both typeRefOf overloads: one keys by declaring class and method name, the other
	// by raw class and full generic type name.
	private static final Map<MethodKey, TypeRef> typeRefCache = new ConcurrentHashMap<>();
	private static final Map<MethodKey, Method> methodCache = new ConcurrentHashMap<>();
	// Negative cache for findMethod, so a field with no matching method does not pay for a
	// NoSuchMethodException on every occurrence.
	private static final Set<MethodKey> missingMethods = ConcurrentHashMap.newKeySet();

	// Builds the TypeRef for a getter's return type; for example a method returning MdMap<String,
	// IG5Type> gives TypeRef(MdMap, [TypeRef(String), TypeRef(IG5Type)]). The key ignores
	// parameter types, which matches findMethod looking up only no-argument methods.
	static TypeRef typeRefOf(Method method) {
		MethodKey methodKey = new MethodKey(method.getDeclaringClass(), method.getName());

		TypeRef typeRef = typeRefCache.get(methodKey);
		if (typeRef != null) {
			return typeRef;
		}

		Class<?> rawType = method.getReturnType();
		Type type = method.getGenericReturnType();

		if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
			List<TypeRef> typeArguments = new ArrayList<>(actualTypeArguments.length);
			for (Type typeArgument : actualTypeArguments) {
				typeArguments.add(typeRefOf(typeArgument));
			}

			typeRef = new TypeRef(rawType, typeArguments);
		} else {
			typeRef = new TypeRef(rawType);
		}

		// get and put are not atomic, so two threads may both compute the entry; each builds the
		// same tree from the same method.
		typeRefCache.put(methodKey, typeRef);
		return typeRef;
	}

	// Converts one generic type argument; type variables, generic arrays and other Type kinds
	// reach the final throw.
	static TypeRef typeRefOf(Type type) {
		if (type instanceof Class<?>)
			return new TypeRef((Class<?>) type);
		// A wildcard with exactly one bound in total becomes that bound: "? extends IG5Type" gives
		// IG5Type, and a bare "?" gives its implicit Object upper bound.
		if (type instanceof WildcardType) {
			WildcardType wildcardType = (WildcardType) type;
			if (wildcardType.getLowerBounds().length + wildcardType.getUpperBounds().length > 1) {
				throw new RtMetadataDeserializationException("Unsupported generic WildcardType");
			}

			if (wildcardType.getLowerBounds().length == 1) {
				return typeRefOf(wildcardType.getLowerBounds()[0]);
			}
			if (wildcardType.getUpperBounds().length == 1) {
				return typeRefOf(wildcardType.getUpperBounds()[0]);
			}
			return RtMetadataSerializer.OBJECT_TYPE_REF;
		}
		if (type instanceof ParameterizedType) {
			ParameterizedType parametrizedType = (ParameterizedType) type;
			if (parametrizedType.getRawType() instanceof Class<?>) {
				// Cached per raw class and full type name, so each set of type arguments keeps its
				// own result.
				MethodKey methodKey =
						new MethodKey((Class<?>) parametrizedType.getRawType(), parametrizedType.getTypeName());
				TypeRef typeRef = typeRefCache.get(methodKey);
				if (typeRef != null) {
					return typeRef;
				}

				List<TypeRef> typeArguments =
						new ArrayList<>(parametrizedType.getActualTypeArguments().length);
				for (Type typeArgument : parametrizedType.getActualTypeArguments()) {
					typeArguments.add(typeRefOf(typeArgument));
				}

				typeRef = new TypeRef((Class<?>) parametrizedType.getRawType(), typeArguments);
				typeRefCache.put(methodKey, typeRef);
				return typeRef;
			}
		}
		throw new RtMetadataDeserializationException("Unsupported generic type");
	}


	// Equality and hash use both the class and the name, with the name compared null-safely.
	private static final class MethodKey {

		private final Class<?> declaringClass;
		private final String name;

		public MethodKey(Class<?> declaringClass, String name) {
			this.declaringClass = declaringClass;
			this.name = name;
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			MethodKey methodKey = (MethodKey)o;
			return declaringClass.equals(methodKey.declaringClass) &&
					Objects.equals(name, methodKey.name);
		}

		@Override
		public int hashCode() {
			return 31 * declaringClass.hashCode() + (name != null ? name.hashCode() : 0);
		}
	}

	// A reduced generic type: typeArguments is empty for plain classes; readList uses only the
	// first argument and readMap the first two.
	static final class TypeRef {

		final Class<?> rawType;
		final List<TypeRef> typeArguments;

		TypeRef(Class<?> rawType) {
			this.rawType = rawType;
			this.typeArguments = Collections.emptyList();
		}

		TypeRef(Class<?> rawType, List<TypeRef> typeArguments) {
			this.rawType = rawType;
			this.typeArguments = typeArguments;
		}
	}

	// Getter names whose fields get default values when the JSON omits them.
	private static final String SCOPE_KEY = "scope";
	private static final String COMPATIBILITY_MODE_KEY = "compatibilityMode";

	// Holds the token stream of one document, so an instance is meant for a single parse() call.
	private static final class MetadataParser {

		/**
		 * Unbounded cache from enum class to its constants keyed by serialization name, built once
		 * per class.
		 */
		private static final Cache<Class<?>, Map<String, Object>> classCache =
				CacheBuilder.newBuilder().build();
		/**
		 * Keyed by the raw "a#b" string and capped at 5000 entries, since the same namespace terms
		 * recur across documents.
		 */
		private static final Cache<String, NamespaceTerm> termCache =
				CacheBuilder.newBuilder().maximumSize(5000).build();

		private final JsonParser parser;
		private final SerializerRegistry registry;
		private final Converter.DeserializationContext context;
		private final ITypeSpecByIdProvider typeSpecProvider;
		/**
		 * Objects that carried a reference id, registered before their fields are read so that
		 * later references to the same id return the same instance.
		 */
		private final Map<Integer, IRtMetadata> metadataById = new HashMap<>();
		private final Map<String, Supplier<RtMetadataBuilder>> factories;

		MetadataParser(byte[] bytes,
					SerializerRegistry registry,
					Map<String, Supplier<RtMetadataBuilder>> factories,
					Converter.DeserializationContext context) {

			this.registry = registry;
			this.factories = factories;
			this.context = context;

			// Adapts the string resolver for the type library's by-id deserializers; only getById
			// is backed, findById throws.
			typeSpecProvider = new ITypeSpecByIdProvider() {

				@Override
				public G5TypeSpec findById(String id) {
					throw new UnsupportedOperationException();
				}

				@Override
				public G5TypeSpec getById(String id) {
					return context.getStringTypeSpecResolver().apply(id);
				}
			};

			try {
				parser = jsonFactory.createParser(bytes);
			} catch (IOException exc) {
				throw new RtMetadataDeserializationException(exc);
			}
		}

		/**
		 * Moves onto the first token, reads exactly one top-level metadata object, and rejects any
		 * tokens left after it.
		 */
		IRtMetadata parse() {
			try {
				parser.nextToken();
				IRtMetadata md = readMetadata();
				if (parser.nextToken() != null) {
					throw new RtMetadataDeserializationException(
											"Extra data, while parsing stream");
				}

				return md;
			} catch (IOException exc) {
				throw new RtMetadataDeserializationException(exc);
			}
		}

		/**
		 * Resolves a JSON field name to a public no-argument method of that name, inherited ones
		 * included, caching both hits and misses; returns null when there is none.
		 */
		@Nullable
		private static Method findMethod(Class<?> metadataClass, String name) {
			MethodKey methodKey = new MethodKey(metadataClass, name);
			Method method = methodCache.get(methodKey);
			if (method != null) {
				return method;
			}

			if (missingMethods.contains(methodKey)) {
				return null;
			}

			try {
				method = metadataClass.getMethod(name);
			} catch (NoSuchMethodException ignored) {
				missingMethods.add(methodKey);
				return null;
			}

			methodCache.put(methodKey, method);
			return method;
		}

		/**
		 * Moves one token forward and fails unless it is the expected one.
		 */
		private void advanceExpecting(JsonToken expected) throws IOException {
			parser.nextToken();
			expectToken(expected);
		}

		/**
		 * Compares against the token the parser already sits on, without advancing.
		 */
		private void expectToken(JsonToken expected) {
			JsonToken currentToken = parser.getCurrentToken();
			if (!currentToken.equals(expected)) {
				throw new RtMetadataDeserializationException(expected.toString()
										+ " token expected, but "
										+ currentToken
										+ " found, while parsing metadata json.");
			}
		}

		/**
		 * Checks that the current token is a field name with exactly the given text.
		 */
		private void expectFieldName(String name) throws IOException {
			expectToken(JsonToken.FIELD_NAME);
			if (!parser.getCurrentName().equals(name)) {
				throw new RtMetadataDeserializationException(name
									+ " field name expected, but "
									+ parser.getCurrentName()
									+ " found, while parsing metadata json.");
			}
		}

		/**
		 * When the id names a generic type without its arguments (NO_GEN_ARGS), falls back to the
		 * raw form of the resolved spec; every other resolve error propagates.
		 */
		private IG5Type deserializeType(String string) {
			IG5Type type;
			try {
				type = IG5Type.deserializeById(string, typeSpecProvider);
			} catch (TypeResolveException exc) {
				if (exc.getKind() == TypeResolveException.ErrorKind.NO_GEN_ARGS) {
					type = IG5Type.makeRaw(context.getStringTypeSpecResolver().apply(string));
				} else {
					throw exc;
				}
			}

			return type;
		}

		/**
		 * The id must resolve to an annotation type; any other type fails the cast with a
		 * ClassCastException.
		 */
		private G5Annotation deserializeAnnotation(String string) {
			return ((G5AnnotationType) IG5Type.deserializeById(string, typeSpecProvider))
					.createValue();
		}

		/**
		 * Expects "typeId#uuid": "T#u" splits into ["T", "u"], T is resolved as an enum type, and
		 * u is looked up as an item id. Any other part count, or an id the enum does not have,
		 * throws IllegalStateException.
		 */
		private IG5EnumItem deserializeEnumItem(String string) {
			G5Preconditions.checkIsNotNullOrEmpty(string);
			List<String> strings = hashSplitter.splitToList(string);
			if (strings.size() != 2) {
				throw new IllegalStateException(string);
			}

			String type = strings.get(0);
			G5EnumType spec = (G5EnumType) context.getStringTypeSpecResolver().apply(type);
			IG5EnumItem enumItem = spec.getById(FastUUID.parseUUID(strings.get(1)));
			if (enumItem == null) {
				throw new IllegalStateException(spec + ": " + strings.get(1));
			}

			return enumItem;
		}

		/**
		 * One part gives a single-part Term and two parts a two-part Term, so "a#b" becomes
		 * Term.term("a", "b"); three or more parts throw.
		 */
		private static Term parseTerm(String string) {
			G5Preconditions.checkIsNotNullOrEmpty(string);
			List<String> strings = hashSplitter.splitToList(string);
			if (strings.size() == 1) {
				return Term.term(strings.get(0));
			}

			if (strings.size() == 2) {
				return Term.term(strings.get(0), strings.get(1));
			}

			throw new IllegalStateException(string);
		}

		/**
		 * Same one-or-two-part rule as parseTerm, with each part turned into a Namespace and the
		 * result cached.
		 */
		private static NamespaceTerm parseNamespaceTerm(String string) {
			G5Preconditions.checkIsNotNullOrEmpty(string);
			try {
				// Unchecked errors thrown by this loader, such as the IllegalStateException, reach
				// the caller wrapped by Guava in an UncheckedExecutionException, not in the
				// ExecutionException caught below.
				return termCache.get(string, () -> {
					List<String> strings = hashSplitter.splitToList(string);
					if (strings.size() == 1) {
						return NamespaceTerm.create(strings.get(0));
					}

					if (strings.size() == 2) {
						return NamespaceTerm.create(
									Namespace.create(strings.get(0)),
									Namespace.create(strings.get(1)));
					}

					throw new IllegalStateException(string);
				});
			} catch (ExecutionException exc) {
				throw new RuntimeException(exc);
			}
		}

		/**
		 * Dispatches on the declared raw type, and the order of checks matters: exact classes
		 * first, then interfaces by isAssignableFrom, and anything left falls through to the
		 * registry-driven readObject. Collection and metadata branches consume tokens up to their
		 * closing token; scalar branches read only the current token.
		 */
		private @Nullable Object readValue(TypeRef typeRef, @Nullable IRtMetadata parentMd) throws IOException {
			if (typeRef.rawType.equals(MdList.class)) {
				return MdCollections.toMdList(readList(typeRef.typeArguments, parentMd));
			}

			if (typeRef.rawType.equals(MdArray.class)) {
				return MdCollections.toMdArray(readList(typeRef.typeArguments, parentMd));
			}

			if (typeRef.rawType.equals(MdMap.class)) {
				return readMap(typeRef.typeArguments, parentMd);
			}

			if (typeRef.rawType.equals(UndefinedG5Type.UndefinedValue.class)) {
				return UndefinedG5Type.UndefinedValue.INSTANCE;
			}

			if (typeRef.rawType.equals(NullG5Type.NullValue.class)) {
				return NullG5Type.NullValue.INSTANCE;
			}

			if (typeRef.rawType.equals(String.class)) {
				return parser.getValueAsString();
			}

			if (typeRef.rawType.equals(BigDecimal.class)) {
				return parser.getDecimalValue();
			}

			if (typeRef.rawType.equals(Boolean.class) || typeRef.rawType.equals(boolean.class)) {
				return parser.getBooleanValue();
			}

			if (typeRef.rawType.equals(Instant.class)) {
				return Instant.parse(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(LocalDateTime.class)) {
				return LocalDateTime.parse(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(LocalTime.class)) {
				return LocalTime.parse(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(LocalDate.class)) {
				return LocalDate.parse(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(Duration.class)) {
				return Duration.parse(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(UUID.class)) {
				return FastUUID.parseUUID(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(Integer.class) || typeRef.rawType.equals(int.class)) {
				// Jackson raises an error if the number does not fit in an int, and likewise for
				// long below.
				return parser.getIntValue();
			}

			if (typeRef.rawType.equals(Long.class) || typeRef.rawType.equals(long.class)) {
				return parser.getLongValue();
			}

			if (IG5EnumItem.class.isAssignableFrom(typeRef.rawType)) {
				return deserializeEnumItem(parser.getValueAsString());
			}

			if (G5Annotation.class.isAssignableFrom(typeRef.rawType)) {
				return deserializeAnnotation(parser.getValueAsString());
			}

			// Only enums the registry has no converter for are matched by serialization name;
			// enums with a converter fall through to the later checks and usually to readObject.
			// The cast assumes the enum implements ISerializableEnum.
			if (typeRef.rawType.isEnum()) {
				if (registry.getSerializedClass(typeRef.rawType) == null) {
					return findEnumConstant((Class<? extends ISerializableEnum>)typeRef.rawType,
								parser.getValueAsString());
				}
			}

			if (IG5Type.class.isAssignableFrom(typeRef.rawType)) {
				return deserializeType(parser.getValueAsString());
			}

			if (typeRef.rawType.equals(G5TypeSet.class)) {
				return G5TypeSet.deserializeById(parser.getValueAsString(), typeSpecProvider);
			}

			if (Term.class.isAssignableFrom(typeRef.rawType)) {
				return parseTerm(parser.getValueAsString());
			}

			if (NamespaceTerm.class.isAssignableFrom(typeRef.rawType)) {
				return parseNamespaceTerm(parser.getValueAsString());
			}

			// Nested metadata shares metadataById with its parents, so references may cross
			// nesting levels.
			if (IRtMetadata.class.isAssignableFrom(typeRef.rawType)) {
				return readMetadata();
			}

			if (ByteString.class.isAssignableFrom(typeRef.rawType)) {
				return ByteString.copyFromBase64String(parser.getValueAsString());
			}

			return readObject(typeRef, parentMd);

		}

		/**
		 * Has two paths. If the registry knows a serialized form for the declared class, the value
		 * is read directly in that form; otherwise the value must be wrapped with a type tag
		 * naming its concrete type. In both cases the registry then converts the serialized value
		 * into the target class.
		 */
		private Object readObject(TypeRef typeRef, IRtMetadata parentMd) throws IOException {
			TypeRef targetTypeRef = typeRef;
			Object serializedValue;
			Class<?> serializedClass = registry.getSerializedClass(typeRef.rawType);
			boolean wrapped = false;
			if (serializedClass == null) {
				// Value is wrapped as {"_type": ..., "_value": ...}
				expectToken(JsonToken.START_OBJECT);
				advanceExpecting(JsonToken.FIELD_NAME);
				String fieldName = parser.getCurrentName();
				if (!fieldName.equals(RtMetadataSerializer.TYPE_FIELD)) {
					throw new RtMetadataDeserializationException(
												String.format(
													"'%s' type tag expected, but '%s' found",
													RtMetadataSerializer.TYPE_FIELD, fieldName));
				}

				// The tag gives both the serialized form to read and the concrete class to build,
				// which may be more specific than the declared type.
				advanceExpecting(JsonToken.VALUE_STRING);
				String typeName = parser.getText();
				serializedClass = registry.resolveSerializedClass(typeName);
				targetTypeRef = typeRefOf(registry.resolveTypeClass(typeName));
				advanceExpecting(JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
				if (!fieldName.equals(RtMetadataSerializer.VALUE_FIELD)) {
					throw new RtMetadataDeserializationException(
												String.format(
													"'%s' type tag expected, but '%s' found",
													RtMetadataSerializer.VALUE_FIELD, fieldName));
				}

				// Steps onto the first token of the wrapped value so that readValue starts there,
				// as it does everywhere else.
				parser.nextToken();
				wrapped = true;
			}

			// Still null here when the type tag resolved to no serialized class.
			if (serializedClass != null) {
				serializedValue = readValue(typeRefOf(serializedClass), parentMd);
			} else {
				throw new RtMetadataDeserializationException(
						String.format(
								"Unsupported object class '%s' for deserialization",
								targetTypeRef.rawType));
			}

			serializedValue = registry.deserializeValue(serializedValue, targetTypeRef.rawType, context);

			if (wrapped) {
				// The wrapper's closing brace is consumed only after the inner value has been read
				// completely.
				advanceExpecting(JsonToken.END_OBJECT);
			}

			return serializedValue;
		}

		/**
		 * Looks up an enum constant by its serialization name, not by name(). Two constants
		 * sharing a serialization name make the map build fail with an IllegalStateException, and
		 * an unknown name throws RtMetadataDeserializationException.
		 */
		private static Object findEnumConstant(Class<? extends ISerializableEnum> enumClass,
					String name) {
			try {
				Map<String, Object> map =
						classCache.get(enumClass, () -> {
									ISerializableEnum[] constants = enumClass.getEnumConstants();
									HashMap<String, Object> hashMap = new HashMap<>(constants.length);
									for (ISerializableEnum anEnum : constants) {
										if (hashMap.put(
												anEnum.getSerializationName(), anEnum)
												!= null) {

											throw new IllegalStateException(
														anEnum.getSerializationName());
										}
									}

									return hashMap;
								});

				Object ret = map.get(name);
				if (ret == null) {
					throw new RtMetadataDeserializationException(
										String.format(
											"No constant found for enumvalue %s of class %s", name,
											enumClass.toString()));
				}

				return ret;
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reads one metadata object: an optional reference id, the type tag, then the fields, each
		 * set on a builder by name before build() is called. Several legacy field names are
		 * renamed or rewritten on the way in.
		 */
		private IRtMetadata readMetadata() throws IOException {
			expectToken(JsonToken.START_OBJECT);
			advanceExpecting(JsonToken.FIELD_NAME);
			String fieldName = parser.getCurrentName();

			Integer refId = null;
			// With a known id the whole object is just the reference and the stored instance is
			// returned; with a new id, this object defines it and the type tag follows.
			if (fieldName.equals(RtMetadataSerializer.REF_FIELD)) {
				// Reference to an object that may already have been read
				parser.nextToken();
				// A non-numeric id fails here with a NumberFormatException.
				refId = Integer.valueOf(parser.getText());
				IRtMetadata metadata = metadataById.get(refId);
				if (metadata != null) {
					advanceExpecting(JsonToken.END_OBJECT);
					return metadata;
				}

				advanceExpecting(JsonToken.FIELD_NAME);
				fieldName = parser.getCurrentName();
			}

			if (!fieldName.equals(RtMetadataSerializer.TYPE_FIELD)) {
				throw new RtMetadataDeserializationException(
							String.format(
								"Metadata tag expected, but '%s' found", fieldName));
			}

			advanceExpecting(JsonToken.VALUE_STRING);
			String mdName = parser.getText();
			// The registry class is needed for reflection on getters, and the factory for creating
			// the instance; a name missing from either is an error.
			Class<?> metadataClass = registry.getMdClassByName(mdName);
			if (metadataClass == null) {
				throw new RtMetadataDeserializationException(
								String.format(
									"No runtime metadata registered for '%s'", mdName));
			}

			Supplier<RtMetadataBuilder> supplier = factories.get(mdName);
			if (supplier == null) {
				throw new RtMetadataDeserializationException(
							String.format(
								"No runtime metadata factory registered for '%s'", mdName));
			}

			RtMetadataBuilder builder = supplier.get();
			// The builder object itself is the metadata instance stored for references; the cast
			// comes before the null check, so a null builder still reaches the explicit error.
			IRtMetadata metadata = (IRtMetadata) builder;
			if (builder == null) {
				throw new RtMetadataDeserializationException(
							String.format(
								"Builder for metadata '%s', class '%s' is missing", mdName,
								metadataClass.getName()));
			}

			if (refId != null) {
				// Registered before the body is read, so a nested reference back to this id gets
				// this same in-progress instance, not a second copy.
				metadataById.put(refId, metadata);
			}

			// Records which of the two defaulted getters exist, so their defaults are applied only
			// to classes that have them.
			boolean scopeFound = findMethod(metadataClass, SCOPE_KEY) != null;
			boolean scopeInit = false;
			boolean compatibilityModeFound = findMethod(metadataClass, COMPATIBILITY_MODE_KEY) != null;
			boolean compatibilityModeInit = false;

			JsonToken token = parser.nextToken();
			// Each branch leaves token on the next field name or on the closing brace, which ends
			// the loop.
			while (!token.equals(JsonToken.END_OBJECT)) {

				if (token.equals(JsonToken.FIELD_NAME)) {
					fieldName = parser.getCurrentName();
					Method method = findMethod(metadataClass, fieldName);
					boolean isEnvironment = false;
					if (method == null) {
						isEnvironment = fieldName.equals("environment");
					}

					// A field named environment with no matching getter sets environmentKind to
					// SERVER whatever its value; the first nextToken moves onto the value and the
					// second past it.
					if (isEnvironment) {
						parser.nextToken();
						token = parser.nextToken();
						builder.set("environmentKind", EnvironmentKind.SERVER);
						continue;
					}

					boolean isAvailableForClient = false;
					if (method == null) {
						isAvailableForClient = fieldName.equals("availableForClient");
					}

					// availableForClient with no matching getter is skipped the same way and sets
					// nothing.
					if (isAvailableForClient) {
						parser.nextToken();
						token = parser.nextToken();
						continue;
					}

					// executionSite is read as environmentKind, using that getter's type; if that
					// getter is missing too, the error below reports environmentKind.
					if (method == null && fieldName.equals("executionSite")) {
						fieldName = "environmentKind";
						method = findMethod(metadataClass, fieldName);
					}

					// These checks run before the missing-method check, so they apply even when
					// the class has getters with these names.
					if (metadata.getClass().getSimpleName().contains("TypeGenInfoForUiComponent")) {
						// cfgObjectType is always stored as "InterfaceComponent"; any other value,
						// for example "Panel", becomes baseTypeName as QName(STD_INTERFACE.en(),
						// "Panel").
						if (fieldName.equals("cfgObjectType")) {
							parser.nextToken();
							Object val = this.readValue(RtMetadataSerializer.STRING_TYPE_REF, metadata);
							token = parser.nextToken();
							builder.set("cfgObjectType", "InterfaceComponent");
							if (!val.equals("InterfaceComponent")) {
								builder.set("baseTypeName",
										QName.create(StdInterfaceNs.STD_INTERFACE.en(), (String) val));
							}

							continue;
						}

						// A baseType that parses as a qualified name is kept as it is; an
						// unqualified one is placed in the standard interface namespace.
						if (fieldName.equals("baseType")) {
							parser.nextToken();
							String value = parser.getValueAsString();
							token = parser.nextToken();
							Name fullName = NamespaceUtils.parseFullName(value);
							if (fullName instanceof QName) {
								builder.set("baseTypeName", fullName);
							} else {
								builder.set(
										"baseTypeName",
										QName.create(
												StdInterfaceNs.STD_INTERFACE.en(),
												value));
							}

							continue;
						}
					}

					// The value becomes a qualified autoFormCfgObjectTypeName in the standard
					// interface namespace.
					if (fieldName.equals("autoFormCfgObjectType")
							&& metadata.getClass().getSimpleName().contains("EntityAutoFormTypeGenInfo")) {

						parser.nextToken();
						String value = parser.getValueAsString();
						token = parser.nextToken();
						builder.set("autoFormCfgObjectTypeName",
								QName.create(StdInterfaceNs.STD_INTERFACE.en(), value));
						continue;
					}

					if (method == null) {
						// subsystemId with no matching getter is stored as the namespace field.
						if (fieldName.equals("subsystemId")) {
							parser.nextToken();
							Object val = this.readValue(RtMetadataSerializer.STRING_TYPE_REF, metadata);
							builder.set("namespace", Namespace.create(val.toString()));
							token = parser.nextToken();
							continue;
						}

						throw new RtMetadataDeserializationException(
									"No method " + fieldName + " found in class "
										+ metadataClass.getName() + " for  metadata " + mdName);
					}

					// Counts as initialised whenever the field is present, even if its value is
					// read by the generic path below.
					if (scopeFound && fieldName.equals(SCOPE_KEY)) {
						scopeInit = true;
					}

					if (compatibilityModeFound && fieldName.equals(COMPATIBILITY_MODE_KEY)) {
						compatibilityModeInit = true;
					}

					parser.nextToken();
					// Legacy scope strings are translated: PUBLIC becomes PROJECT and PRIVATE
					// becomes LOCAL; any other text is read through the getter's type.
					if (fieldName.equals(SCOPE_KEY)) {
						String scopeString = parser.getValueAsString();
						if (scopeString.equals("PUBLIC")) {
							builder.set(SCOPE_KEY, VisibilityScope.PROJECT);
							token = parser.nextToken();
							continue;
						}

						if (scopeString.equals("PRIVATE")) {
							builder.set(SCOPE_KEY, VisibilityScope.LOCAL);
							token = parser.nextToken();
							continue;
						}
					}

					// General case: the getter's generic return type tells readValue how to read
					// the value, and this object is passed on as the parent.
					Object fieldValue = readValue(typeRefOf(method), metadata);
					builder.set(fieldName, fieldValue);
					token = parser.nextToken();
				} else {
					throw new RtMetadataDeserializationException("Field name expected, while parsing json");
				}
			}

			// Fields the class declares but the JSON omitted get their defaults: PROJECT for
			// scope, CMODE_2_0 for compatibilityMode.
			if (scopeFound && !scopeInit) {
				builder.set(SCOPE_KEY, VisibilityScope.PROJECT);
			}

			if (compatibilityModeFound && !compatibilityModeInit) {
				builder.set(COMPATIBILITY_MODE_KEY, G5CompatibilityMode.CMODE_2_0);
			}

			return builder.build();
		}

		/**
		 * Reads a JSON array into a mutable list; without a type argument each element is read as
		 * Object, which goes through readObject and so must carry a type tag.
		 */
		private ArrayList<Object> readList(List<TypeRef> typeParameters,
					@Nullable IRtMetadata parentMd) throws IOException {

			ArrayList<Object> list = new ArrayList<>();
			TypeRef typeRef = RtMetadataSerializer.OBJECT_TYPE_REF;
			if (!typeParameters.isEmpty()) {
				typeRef = typeParameters.get(0);
			}

			expectToken(JsonToken.START_ARRAY);

			for (JsonToken token = parser.nextToken(); !token.equals(JsonToken.END_ARRAY);
					token = parser.nextToken()) {

				Object item = readValue(typeRef, parentMd);
				list.add(item);
			}

			return list;
		}

		/**
		 * Rebuilds a map key from its JSON field name. Only the listed types are handled, plus any
		 * class the registry serializes as String; all others throw.
		 */
		private Object readFromString(Class<?> keyType, String key) {
			if (keyType.equals(String.class)) {
				return key;
			}

			if (keyType.equals(BigDecimal.class)) {
				return new BigDecimal(key);
			}

			if (keyType.equals(UUID.class)) {
				return FastUUID.parseUUID(key);
			}

			if (keyType.equals(Integer.class)) {
				return Integer.valueOf(key);
			}

			if (keyType.equals(Instant.class)) {
				return Instant.parse(key);
			}

			if (keyType.equals(LocalDateTime.class)) {
				return LocalDateTime.parse(key);
			}

			if (keyType.equals(LocalDate.class)) {
				return LocalDate.parse(key);
			}

			if (keyType.equals(LocalTime.class)) {
				return LocalTime.parse(key);
			}

			if (keyType.equals(Duration.class)) {
				return Duration.parse(key);
			}

			if (keyType.equals(UndefinedG5Type.UndefinedValue.class)) {
				return UndefinedG5Type.UndefinedValue.INSTANCE;
			}

			if (keyType.equals(NullG5Type.NullValue.class)) {
				return NullG5Type.NullValue.INSTANCE;
			}

			if (keyType.isEnum()) {
				return findEnumConstant((Class<? extends ISerializableEnum>) keyType, key);
			}

			if (IG5Type.class.isAssignableFrom(keyType)) {
				return deserializeType(key);
			}

			if (keyType.equals(G5TypeSet.class)) {
				return G5TypeSet.deserializeById(key, typeSpecProvider);
			}

			if (IG5EnumItem.class.isAssignableFrom(keyType)) {
				return deserializeEnumItem(key);
			}

			if (G5Annotation.class.isAssignableFrom(keyType)) {
				return deserializeAnnotation(key);
			}

			if (Term.class.isAssignableFrom(keyType)) {
				return parseTerm(key);
			}

			if (ByteString.class.isAssignableFrom(keyType)) {
				return ByteString.copyFromBase64String(key);
			}

			if (Objects.equals(registry.getSerializedClass(keyType), String.class)) {
				return registry.deserializeValue(key, keyType, context);
			}
			throw new RtMetadataDeserializationException(
										String.format(
											"Class %s doesn't support from stream deserialization",
											keyType));
		}

		/**
		 * Keys typed Object are read from an array of key/value pair objects; any other key type
		 * is read from a JSON object whose field names are the keys. A non-empty parameter list
		 * must hold both the key and the value type.
		 */
		private MdMap<Object, Object> readMap(List<TypeRef> classParameters,
					@Nullable IRtMetadata parentMd) throws IOException {

			TypeRef keyTypeRef = RtMetadataSerializer.OBJECT_TYPE_REF;
			TypeRef valueTypeRef = RtMetadataSerializer.OBJECT_TYPE_REF;
			if (!classParameters.isEmpty()) {
				keyTypeRef = classParameters.get(0);
				valueTypeRef = classParameters.get(1);
			}

			Map<Object, Object> map = new HashMap<>();
			// Tracks null keys or values, since these decide how the result is built at the end.
			boolean nullFound = false;

			if (keyTypeRef.rawType.equals(Object.class)) {
				// Arbitrary keys are written as an array of {"_key": ..., "_value": ...}
				expectToken(JsonToken.START_ARRAY);
				for (JsonToken token = parser.nextToken(); !token.equals(JsonToken.END_ARRAY);
						token = parser.nextToken()) {

					expectToken(JsonToken.START_OBJECT);

					// Moves onto the key field name, checks it, then steps onto the key's value;
					// the value field below follows the same steps.
					parser.nextToken();
					expectFieldName(RtMetadataSerializer.KEY_FIELD);
					parser.nextToken();
					Object key = readValue(keyTypeRef, parentMd);
					if (key == null) {
						nullFound = true;
					}

					parser.nextToken();
					expectFieldName(RtMetadataSerializer.VALUE_FIELD);
					parser.nextToken();
					Object value = readValue(valueTypeRef, parentMd);

					map.put(key, value);
					if (value == null) {
						nullFound = true;
					}

					// Each pair object must close right after its value field.
					advanceExpecting(JsonToken.END_OBJECT);

				}
			} else {
				expectToken(JsonToken.START_OBJECT);
				for (JsonToken token = parser.nextToken(); !token.equals(JsonToken.END_OBJECT);
						token = parser.nextToken()) {

					expectToken(JsonToken.FIELD_NAME);
					// Every key arrives as a string, so readFromString converts it to the declared
					// key type.
					Object key = readFromString(keyTypeRef.rawType, parser.getCurrentName());
					if (key == null) {
						nullFound = true;
					}

					parser.nextToken();
					Object value = readValue(valueTypeRef, parentMd);
					map.put(key, value);
					if (value == null) {
						nullFound = true;
					}
				}
			}

			if (map.size() > 0) {
				// ImmutableMap does not accept nulls
				if (nullFound) {
					// Guava's ImmutableMap rejects nulls, so a map containing them is copied into
					// a HashMap sized to its entry count with load factor 1.0.
					HashMap<Object, Object> newHashMap =
							new HashMap<>(map.size(), 1.0F);
					newHashMap.putAll(map);
					return MdCollections.toMdMap(newHashMap);
				} else {
					return MdCollections.toMdMap(ImmutableMap.copyOf(map));
				}
			} else {
				// An empty input gives the shared empty map whatever the declared types.
				return MdMap.empty();
			}
		}
	}
}
