/*
 * Central lookup that decides how runtime-metadata values are stored and restored. The constructor
 * indexes md classes by their @MdClass name across every TypeClassProvider, and indexes converters
 * both by the classes they accept and by their name. A fixed table adds basic types that are
 * stored without conversion. On the write side, serializeValue leaves a value alone, tags it with
 * a basic type name, or runs its converter. On the read side, the resolve methods turn stored type
 * names into classes, and deserializeValue runs the matching converter backwards.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdMap;
import com.e1c.g5rt.appengine.core.mdd.model.markup.MdClass;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.DeserializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter.SerializationContext;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.TypeClassProvider;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.NullG5Type;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.vals.G5Annotation;
import com.e1c.g5rt.types.vals.IG5EnumItem;
import com.e1c.g5rt.utils.common.Term;
import com.e1c.g5rt.utils.common.collections.Pair;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public final class SerializerRegistry {

	/**
	 * Exact-class index: each converter is listed under its input class and under each compatible
	 * input class. Lookups use getClass(), so subclasses never match. Guava's build() throws on a
	 * repeated key, so two converters claiming one class stop construction.
	 */
	private final ImmutableMap<Class<?>, Converter<?, ?>> serializersByClass;

	/**
	 * Maps a converter name to that converter's input class; a repeated name also makes build()
	 * throw.
	 */
	private final ImmutableMap<String, Class<?>> classesByName;

	private final ImmutableMap<String, Class<?>> mdClassesByName;

	/**
	 * ImmutableMap keeps insertion order, which fixes the order in which serializeValue and
	 * isSerializable test these types.
	 */
	private final ImmutableMap<String, Class<?>> basicClassesByName = createBasicTypes();

	@Inject
	SerializerRegistry(Set<TypeClassProvider> typesSource, Set<Converter<?, ?>> serializers) {
		Map<String, Class<?>> typesByMdName = new HashMap<>();
		for (TypeClassProvider source : typesSource) {
			for (Class<?> mdClass : source.getClasses()) {
				MdClass annotation = mdClass.getAnnotation(MdClass.class);
				// Every provided class must carry @MdClass, because its name is the lookup key.
				if (annotation == null) {
					throw new IllegalArgumentException("Wrong runtime metadata class " + mdClass.getName() +
							" from provider " + source.getClass().getName());
				}

				String mdName = annotation.name();
				// put returns the earlier class for a reused name, which turns a duplicate across
				// providers into an error.
				Class<?> oldClass = typesByMdName.put(mdName, mdClass);
				if (oldClass != null) {
					throw new IllegalStateException("Multiple md classes for " + mdName + ": " +
							oldClass.getCanonicalName() + ", " + mdClass.getCanonicalName());
				}
			}
		}
		mdClassesByName = ImmutableMap.copyOf(typesByMdName);

		ImmutableMap.Builder<Class<?>, Converter<?, ?>> byClassBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<String, Class<?>> byNameBuilder = ImmutableMap.builder();
		for (Converter<?, ?> serializer : serializers) {
			byClassBuilder.put(serializer.getInputClass(), serializer);
			for (Class<?> oldClass : serializer.getCompatibleInputClasses()) {
				byClassBuilder.put(oldClass, serializer);
			}
			byNameBuilder.put(serializer.getName(), serializer.getInputClass());
		}
		serializersByClass = byClassBuilder.build();
		classesByName = byNameBuilder.build();
	}

	private static ImmutableMap<String, Class<?>> createBasicTypes() {
		ImmutableMap.Builder<String, Class<?>> result = new ImmutableMap.Builder<String, Class<?>>();
		result.put("String", String.class);
		result.put("BigDecimal", BigDecimal.class);
		result.put("Integer", Integer.class);
		result.put("Long", Long.class);
		result.put("Duration", Duration.class);
		result.put("LocalDate", LocalDate.class);
		result.put("LocalTime", LocalTime.class);
		result.put("LocalDateTime", LocalDateTime.class);
		result.put("Instant", Instant.class);
		result.put("IG5Type", IG5Type.class);
		result.put("IG5EnumItem", IG5EnumItem.class);
		result.put("UUID", UUID.class);
		result.put("Boolean", Boolean.class);
		result.put("MdMap", MdMap.class);
		result.put("MdList", MdList.class);
		result.put("RtMetadata", IRtMetadata.class);
		result.put("Undefined", UndefinedG5Type.UndefinedValue.class);
		result.put("Null", NullG5Type.NullValue.class);
		result.put("Bytes", ByteString.class);
		result.put("G5Ann", G5Annotation.class);
		result.put("Term", Term.class);
		return result.build();
	}

	/**
	 * Checks for an exact converter match first, then for any basic type the value's class is
	 * assignable to. A null input throws on getClass.
	 */
	boolean isSerializable(Object input) {
		Converter<?, ?> serializer = serializersByClass.get(input.getClass());
		if (serializer != null) {
			return true;
		}
		for (Entry<String, Class<?>> entry : basicClassesByName.entrySet()) {
			if (entry.getValue().isAssignableFrom(input.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the value needs no change, either because a basic type already fits
	 * expectedOutput or because no converter knows its class. For example, an Integer expected as
	 * int or as Integer returns null. An Integer expected as Object returns a TypedValue tagged
	 * "Integer", paired with Integer.class.
	 */
	Pair<Object, Class<?>> serializeValue(Object input, Class<?> expectedOutput,
			SerializationContext context) {
		// Basic types are tested before converters, so a value whose class is assignable to a
		// basic type never reaches its converter here.
		for (Entry<String, Class<?>> entry : basicClassesByName.entrySet()) {
			Class<?> cls = entry.getValue();
			if (cls.isAssignableFrom(input.getClass())) {
				if (cls.isAssignableFrom(expectedOutput)) {
					return null; // basic type already matches the expected class
				}
				// Case where auto-boxing/unboxing occurs:
				if (cls.equals(Boolean.class) && expectedOutput.equals(boolean.class)) {
					return null;
				}
				if (cls.equals(Integer.class) && expectedOutput.equals(int.class)) {
					return null;
				}
				if (cls.equals(Long.class) && expectedOutput.equals(long.class)) {
					return null;
				}
				return new Pair<>(TypedValue.wrap(input, entry.getKey()), cls);
			}
		}

		Converter serializer = serializersByClass.get(input.getClass());
		if (serializer == null) {
			return null; // value is not known class
		}

		// The converter output stays bare when expectedOutput is the converter's input class or
		// one of its compatible classes; otherwise TypedValue records the converter name.
		return new Pair<>(
				TypedValue.wrapIfNeeded(serializer.serialize(input, context), serializer.getInputClass(),
						serializer.getCompatibleInputClasses(), expectedOutput, serializer.getName()),
				serializer.getOutputClass());
	}

	/**
	 * Exact lookup that returns null for a class with no converter, including a subclass of a
	 * registered class.
	 */
	Class<?> getSerializedClass(Class<?> input) {
		Converter<?, ?> serializer = serializersByClass.get(input);
		if (serializer == null) {
			return null; // value is not known class
		}
		return serializer.getOutputClass();
	}

	/**
	 * Returns the stored-form class for a type name: a basic name maps to its own class, and a
	 * converter name maps to that converter's output class.
	 */
	Class<?> resolveSerializedClass(String typeName) {
		Class<?> basicType = basicClassesByName.get(typeName);
		if (basicType != null) {
			return basicType;
		}
		return getSerializedClass(classesByName.get(typeName));
	}

	/**
	 * Unlike resolveSerializedClass, returns the converter's input class, or null when the name is
	 * unknown.
	 */
	Class<?> resolveTypeClass(String typeName) {
		Class<?> basicType = basicClassesByName.get(typeName);
		if (basicType != null) {
			return basicType;
		}
		return classesByName.get(typeName);
	}

	/**
	 * Exact lookup by outputClass; a class without a converter, such as a basic type, gets its
	 * input back unchanged.
	 */
	Object deserializeValue(Object input, Class<?> outputClass, DeserializationContext context) {
		Converter serializer = serializersByClass.get(outputClass);
		if (serializer == null) {
			return input;
		} else {
			return serializer.deserialize(input, context);
		}
	}

	Class<?> getMdClassByName(String mdName) {
		return mdClassesByName.get(mdName);
	}
}
