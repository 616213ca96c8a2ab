/*
 * Serializes runtime metadata object graphs into UTF-8 JSON bytes. serialize passes the root to
 * MetadataWriter, which first counts references across the whole graph with ObjectRefCounter. It
 * then writes each metadata object as a JSON object: a "_type" field comes first, followed by the
 * values of its SerializableProperty getters. writeValue chooses an encoding from each getter's
 * declared type: nested metadata, maps, lists, native scalars, text forms of G5 types, enums and
 * terms, or a registered Converter. IRtMetadata instances reached more than once get a shared
 * "_ref" id; the first occurrence is written in full and later ones as a bare reference.
 */
package com.e1c.g5rt.appengine.core.rtmetadata.serialization.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdArray;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdList;
import com.e1c.g5rt.appengine.core.mdd.model.collections.MdMap;
import com.e1c.g5rt.appengine.core.mdd.model.markup.DynamicProperty;
import com.e1c.g5rt.appengine.core.mdd.model.markup.RtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.markup.SerializableProperty;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RtMetadataClasses;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.MetadataSerializer;
import com.e1c.g5rt.appengine.core.rtmetadata.serialization.spi.Converter;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.G5TypeSet;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.NullG5Type;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.utils.NamespaceTerm;
import com.e1c.g5rt.types.vals.G5Annotation;
import com.e1c.g5rt.types.vals.IG5EnumItem;
import com.e1c.g5rt.utils.common.ISerializableEnum;
import com.e1c.g5rt.utils.common.Term;
import com.e1c.g5rt.utils.common.collections.Pair;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public final class RtMetadataSerializer implements MetadataSerializer {

    /**
     * Holds the type name, both for a written metadata object and for a TypedValue wrapper.
     */
    public static final String TYPE_FIELD = "_type";

    /**
     * Field names inside each entry of a map written as an array (see writeMap); VALUE_FIELD also
     * holds the inner value of a TypedValue.
     */
    public static final String KEY_FIELD = "_key";
    public static final String VALUE_FIELD = "_value";

    /**
     * Holds the shared id of an object that is reached more than once in the graph.
     */
    public static final String REF_FIELD = "_ref";

    /**
     * Marker texts for the undefined and null G5 singletons, used both in values and in map keys.
     */
    public static final String UNDEFINED_TEXT = "<Undef>";
    public static final String NULL_TEXT = "<Null>";

    /**
     * OBJECT_TYPE_REF is used where generic arguments are unknown: raw list items, raw map entries
     * and every "_key" entry.
     */
    static final RtMetadataDeserializer.TypeRef STRING_TYPE_REF = new RtMetadataDeserializer.TypeRef(String.class);
    static final RtMetadataDeserializer.TypeRef OBJECT_TYPE_REF = new RtMetadataDeserializer.TypeRef(Object.class);

    /**
     * Converters are tried before any built-in case in writeValue, but after all built-in cases in
     * toText.
     */
    private final SerializerRegistry converters;

    private final Converter.SerializationContext serializationContext;

    @Inject
    RtMetadataSerializer(SerializerRegistry converters) {
	this.converters = converters;
	// The context handed to converters just yields this serializer instance.
	this.serializationContext = () -> this;
    }

    @Override
    public ByteString serialize(Object metadataObject) {
	// Each call builds a new writer and ref counter, so shared ids start again at 0 for every
	// root.
	return ByteString.copyFrom(MetadataWriter.write(metadataObject, converters, serializationContext));
    }

    /**
     * IRtMetadata object can be repeated inside one container, in this case the single object is written
     * as {"_ref": <id>} entry in subsequent occurrences. Other elements of structure expected to be unique
     */
    private static class ObjectRefCounter {
	/**
	 * Keys are matched by equals and hashCode, so equal but distinct objects are counted as one
	 * object. Insertion order decides the order in which shared ids are handed out.
	 */
	private final Map<Object, Integer> refCounts = new LinkedHashMap<>();
	/**
	 * Holds only objects counted more than once, each mapped to its id.
	 */
	private final Map<Object, Integer> sharedIds = new HashMap<>();
	/**
	 * Shared objects whose full body has already been written.
	 */
	private final Set<Object> visited = new HashSet<>();
	/**
	 * Objects whose getters are being walked right now; this is how a cycle back to an ancestor is
	 * detected.
	 */
	private final Set<Object> inProgress = new HashSet<>();

	ObjectRefCounter(Object rootObject) {
	    countReferences(rootObject);

	    // Ids are handed out in order of first reach. Example: if A is reached once, then B three
	    // times, then C twice, the result is {B=0, C=1} and A gets no id.
	    for(Map.Entry<Object, Integer> entry : refCounts.entrySet()) {
		if(entry.getValue() > 1)
		    sharedIds.put(entry.getKey(), sharedIds.size());
	    }
	}

	/**
	 * Null means the object was counted once and is written inline with no "_ref".
	 */
	@Nullable
	public Integer getSharedId(Object object) {
	    return sharedIds.get(object);
	}

	/**
	 * Returns true only on the first call for an object and false on every later call.
	 */
	boolean markVisited(Object object) {
	    if (visited.contains(object))
		return false;
	    visited.add(object);
	    return true;
	}

	/**
	 * Adds one to this structure's count, then walks the values of its non-dynamic serializable
	 * getters. It does not walk them if the structure is already on the current path.
	 */
	private void countReferences(Object structure) {
	    Integer cnt = refCounts.get(structure);
	    if (cnt == null)
		refCounts.put(structure, 1);
	    else
		refCounts.put(structure, cnt + 1);

	    // A cycle back to an ancestor still counts the reach, which makes the ancestor shared, but
	    // recursion stops here. An object reached again after its walk has finished is walked
	    // again, so its children are counted again as well.
	    if (inProgress.contains(structure))
		return;

	    inProgress.add(structure);

	    // Uses the same getter set as the writer, so counting and writing see the same values.
	    for(Method method : MetadataWriter.collectAnnotatedMethods(MetadataWriter.metadataClassOf(structure))) {
		// skip dynamic fields
		if (method.getAnnotation(DynamicProperty.class) != null)
		    continue;
		try {
		    Object value = method.invoke(structure);
		    // A null from a getter without @Nullable aborts serialization here, before any JSON
		    // has been written.
		    if (value == null && method.getAnnotation(Nullable.class) == null)
			throw new RtMetadataSerializerException(String.format("Unexpected null while calling '%s' for '%s'", method.getName(), structure.toString()));
		    if (value != null)
			visitValue(value);
		}
		catch (ReflectiveOperationException e) {
		    // Reflection failures, including exceptions thrown inside a getter, are wrapped as
		    // unchecked exceptions.
		    throw new RtMetadataSerializerException(e);
		}
	    }
	    // Removing the entry here allows a later reach that is not a cycle to walk the structure
	    // again.
	    inProgress.remove(structure);
	}

	/**
	 * Only IRtMetadata values, including those nested in MdMap values and MdList or MdArray items,
	 * take part in ref counting. MdMap keys and all other values are ignored here.
	 */
	private void visitValue(Object value) {
	    if (value instanceof IRtMetadata)
		countReferences(value);
	    else if (value instanceof MdMap) {
		for(Pair<?, ?> entry : (MdMap<?, ?>)value) {
		    visitValue(entry.getSecond());
		}
	    } else if (value instanceof MdList || value instanceof MdArray) {
		for(Object item : (Collection<?>)value)
		    visitValue(item);
	    }
	}
    }

    /**
     * Writes one object graph through a single JsonGenerator; each serialize call creates its own
     * instance.
     */
    private static final class MetadataWriter {
	private final JsonGenerator generator;
	private final SerializerRegistry converters;

	private final ObjectRefCounter refCounter;

	private final Converter.SerializationContext serializationContext;

	private final Set<String> writtenTypes;

	/**
	 * The root is written with an empty key, so it becomes the top-level JSON object. Closing the
	 * generator in try-with-resources flushes its output, and IOExceptions are wrapped.
	 */
	static byte[] write(Object metadataObject, SerializerRegistry converters, Converter.SerializationContext serializationContext) {
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    JsonFactory factory = new JsonFactory();
	    try (JsonGenerator generator = factory.createGenerator(byteArrayOutputStream, JsonEncoding.UTF8)) {
		new MetadataWriter(generator, converters, metadataObject, serializationContext).writeObject("", metadataObject);
	    }
	    catch (IOException e) {
		throw new RtMetadataSerializerException(e);
	    }

	    // The buffer is read only after the try block, once the closed generator has flushed
	    // everything.
	    return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Method annotations are not inherited. An implementation of an annotated interface getter is
	 * therefore missed by the first loop, and the walk over all superinterfaces finds the
	 * annotated declaration. An interface method is added only when no method with the same name
	 * and parameter types is already present; invoking it on the object still dispatches to the
	 * implementation.
	 */
	public static Collection<Method> collectAnnotatedMethods(Class<?> type) {
	    Map<String, Method> methods = new HashMap<>();
	    for (Method method : type.getMethods()) {
		// Synthetic bridge methods share the name and parameter types of the declared method, so
		// skipping them keeps the declared method from being replaced in the map.
		if (method.isSynthetic())
		    continue;
		if (method.getAnnotation(SerializableProperty.class) != null)
		    methods.put(methodSignature(method), method);
	    }

	    ClassHierarchyWalker walker = new ClassHierarchyWalker(type);

	    Class<?> superType = walker.nextUnvisited();
	    while(superType != null) {
		for (Method method : superType.getMethods()) {
		    if (method.isSynthetic())
			continue;
		    if (method.getAnnotation(SerializableProperty.class) != null)
			if (methods.get(methodSignature(method)) == null)
			    methods.put(methodSignature(method), method);
		}
		superType = walker.nextUnvisited();
	    }
	    // The order comes from HashMap iteration, so JSON property order does not follow
	    // declaration order.
	    return methods.values();
	}

	private MetadataWriter(
		JsonGenerator generator,
		SerializerRegistry converters,
		Object rootObject, Converter.SerializationContext serializationContext) {
	    this.generator = generator;
	    this.converters = converters;
	    // The whole graph is counted before anything is written, because the first occurrence of a
	    // shared object must already carry its id.
	    this.refCounter = new ObjectRefCounter(rootObject);
	    this.serializationContext = serializationContext;
	    writtenTypes = new HashSet<>();
	}

	/**
	 * Annotations and getters are read from the class that RtMetadataClasses maps the runtime
	 * class to, not from the runtime class itself.
	 */
	private static Class<?> metadataClassOf(Object object) {
	    return RtMetadataClasses.getMetadataClass(object.getClass());
	}

	/**
	 * An empty key starts an anonymous object, as used for the root, list items and map values.
	 */
	private void writeObject(String key, Object object) throws IOException {
	    startObject(key);
	    // A repeated shared object closes right after its "_ref" field, with no type and no
	    // properties.
	    if (writeRefIfRepeated(object)) {
		generator.writeEndObject();
		return;
	    }

	    Class<?> objectType = metadataClassOf(object);

	    RtMetadata annotation = objectType.getAnnotation(RtMetadata.class);
	    if (annotation == null)
		throw new RtMetadataSerializerException("Class " + objectType.toString() + " expected to have RtMetadata annotation");

	    // "_type" is written before any property, and after "_ref" when there is one.
	    generator.writeStringField(TYPE_FIELD, annotation.typeName());
	    Collection<Method> methods = collectAnnotatedMethods(objectType);


	    for(Method method : methods) {
		// skip dynamic fields
		if (method.getAnnotation(DynamicProperty.class) != null)
		    continue;
		try {
		    Object value = method.invoke(object);
		    // Null values from @Nullable getters are omitted rather than written as JSON null. The
		    // getter's declared return type, with its generic arguments, selects the encoding.
		    if (value != null)
			writeValue(method.getName(), value, RtMetadataDeserializer.typeRefOf(method));
		}
		catch (ReflectiveOperationException e) {
		    throw new RtMetadataSerializerException(e);
		}
	    }
	    generator.writeEndObject();
	}

	/**
	 * For a shared object "_ref" is written at every occurrence, and only the first occurrence
	 * returns false so that the caller writes the full body. Example: with id 0, the first
	 * occurrence gives {"_ref":"0","_type":...} and later ones give {"_ref":"0"}.
	 */
	private boolean writeRefIfRepeated(Object object) throws IOException {
	    Integer id = refCounter.getSharedId(object);
	    if (id != null) {
		generator.writeStringField(REF_FIELD, id.toString());
		if (!refCounter.markVisited(object)) {
		    return true;
		}
	    }
	    return false;
	}

	/**
	 * Produces the text used as a map field name. Unlike writeValue, it chooses by the value's
	 * runtime class, tries converters only after every built-in case, and then recurses on the
	 * converted value and class.
	 */
	private String toText(Object value, Class<?> valueClass) {
	    if (value == UndefinedG5Type.VALUE_INSTANCE)
		return UNDEFINED_TEXT;
	    if (value == NullG5Type.VALUE_INSTANCE)
		return NULL_TEXT;
	    if (value instanceof String) {
		return value.toString();
	    }
	    if (value instanceof BigDecimal) {
		return value.toString();
	    }
	    if (value instanceof Integer) {
		return value.toString();
	    }

	    if (value instanceof UUID) {
		return value.toString();
	    }

	    if (value instanceof Instant) {
		return value.toString();
	    }

	    if (value instanceof LocalDateTime) {
		return value.toString();
	    }

	    if (value instanceof LocalDate) {
		return value.toString();
	    }

	    if (value instanceof LocalTime) {
		return value.toString();
	    }

	    if (value instanceof Duration) {
		return value.toString();
	    }
	    if (value instanceof IG5EnumItem) {
		return enumItemToText((IG5EnumItem)value);
	    }
	    if (value instanceof G5Annotation) {
		return annotationToText((G5Annotation)value);
	    }
	    // Java enums are checked before IG5Type and G5TypeSet, so an enum that also implements one
	    // of them is written by its serialization name.
	    if (value.getClass().isEnum()) {
		return enumToText(value);
	    }
	    if (value instanceof IG5Type) {
		return typeIdOf(value);
	    }
	    if (value instanceof G5TypeSet) {
		return typeSetToText((G5TypeSet)value);
	    }

	    if (value instanceof Term) {
		return termToText((Term)value);
	    }
	    if (value instanceof ByteString) {
		return ((ByteString)value).toBase64String();
	    }
	    // valueClass is the declared key class; the converter may return a different class for the
	    // recursive call.
	    Pair<Object, Class<?>> converted = converters.serializeValue(value, valueClass, serializationContext);
	    if (converted != null) {
		return toText(converted.getFirst(), converted.getSecond());
	    }
	    throw new RtMetadataSerializerException(String.format("%s object class can't be used as string in runtime-metadata serialization", value.getClass().toString()));
	}

	/**
	 * Writes a value under key, or as a bare element when key is empty. The order of checks is
	 * TypedValue, then converters, then built-in cases by declared type. Text forms go through
	 * writeValue again with STRING_TYPE_REF, so the String branch does the actual writing.
	 */
	private void writeValue(String key, Object value, RtMetadataDeserializer.TypeRef typeRef) throws IOException {
	    if (value instanceof TypedValue) {
		TypedValue typedValue = (TypedValue) value;
		startObject(key);

		generator.writeStringField(TYPE_FIELD, typedValue.getTypeName());

		Object inner = typedValue.getValue();
		// The inner value's runtime class selects its encoding, because a TypedValue has no
		// declared inner type.
		writeValue(VALUE_FIELD, inner, RtMetadataDeserializer.typeRefOf(inner.getClass()));

		generator.writeEndObject();
		return;
	    }
	    // Converters see the declared raw type and take precedence over every case below. Their
	    // result is written again with a type ref for the class they return.
	    Pair<Object, Class<?>> converted = converters.serializeValue(value, typeRef.rawType, serializationContext);
	    if (converted != null) {
		writeValue(key, converted.getFirst(), RtMetadataDeserializer.typeRefOf(converted.getSecond()));
		return;
	    }

	    // The undefined and null singletons are matched by identity before any declared-type
	    // check, so they become marker text even inside typed fields.
	    if (value == UndefinedG5Type.VALUE_INSTANCE) {
		// IG5Type field
		if (key.isEmpty()) {
		    generator.writeString(UNDEFINED_TEXT);
		}
		else {
		    generator.writeStringField(key, UNDEFINED_TEXT);
		}
    	    }
	    else if (value == NullG5Type.VALUE_INSTANCE) {
		// IG5Type field
		if (key.isEmpty()) {
		    generator.writeString(NULL_TEXT);
		}
		else {
		    generator.writeStringField(key, NULL_TEXT);
		}
	    }
	    else if (IG5Type.class.isAssignableFrom(typeRef.rawType)) {
		// IG5Type field typedef
		writeValue(key, typeIdOf(value), STRING_TYPE_REF);
	    }
	    else if (G5TypeSet.class.isAssignableFrom(typeRef.rawType)) {
		// G5TypeSet field typedef
		writeValue(key, typeSetToText((G5TypeSet)value), STRING_TYPE_REF);
	    }
	    else if (IG5EnumItem.class.isAssignableFrom(typeRef.rawType)) {
		//  enum
		writeValue(key, enumItemToText((IG5EnumItem)value), STRING_TYPE_REF);
	    }
	    else if (G5Annotation.class.isAssignableFrom(typeRef.rawType)) {
		writeValue(key, annotationToText((G5Annotation)value), STRING_TYPE_REF);
	    }
	    else if (Term.class.isAssignableFrom(typeRef.rawType)) {
		writeValue(key, termToText((Term)value), STRING_TYPE_REF);
	    }
	    else if (NamespaceTerm.class.isAssignableFrom(typeRef.rawType)) {
		writeValue(key, namespaceTermToText((NamespaceTerm)value), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.isEnum()) {
		// enum
		writeValue(key, enumToText(value), STRING_TYPE_REF);
	    }
	    else if (IRtMetadata.class.isAssignableFrom(typeRef.rawType)) {
		// Nested metadata goes through writeObject, which handles shared refs.
		writeObject(key, value);
	    }
	    else if (MdMap.class.isAssignableFrom(typeRef.rawType)) {
		writeMap(key, value, typeRef.typeArguments);
	    }
	    else if (MdList.class.isAssignableFrom(typeRef.rawType) || MdArray.class.isAssignableFrom(typeRef.rawType)) {
		// Lists and arrays are written alike, and only the first type argument is used for items.
		writeCollection(key, (Collection<?>)value, typeRef.typeArguments);
	    }
	    else if (typeRef.rawType.equals(String.class)) {
		// An empty key means an array element, or a map value whose field name has already been
		// written.
		if (key.isEmpty()) {
		    generator.writeString((String)value);
		}
		else {
		    generator.writeStringField(key, (String)value);
		}
	    }
	    else if (typeRef.rawType.equals(BigDecimal.class)) {
		if (key.isEmpty()) {
		    generator.writeNumber((BigDecimal)value);
		}
		else {
		    generator.writeNumberField(key, (BigDecimal)value);
		}
	    }
	    else if (typeRef.rawType.equals(Integer.class) || typeRef.rawType.equals(int.class)) {
		// Reflection returns primitive int results boxed, so the Integer cast also covers int
		// getters.
		if (key.isEmpty()) {
		    generator.writeNumber((Integer)value);
		}
		else {
		    generator.writeNumberField(key, (Integer)value);
		}
	    }
	    else if (typeRef.rawType.equals(Long.class) || typeRef.rawType.equals(long.class)) {
		if (key.isEmpty()) {
		    generator.writeNumber((Long)value);
		}
		else {
		    generator.writeNumberField(key, (Long)value);
		}
	    }
	    else if (typeRef.rawType.equals(UUID.class)) {
		// Value types with a standard toString form are written as that string.
		writeValue(key, value.toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(Instant.class)) {
		writeValue(key, ((Instant)value).toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(LocalDateTime.class)) {
		writeValue(key, ((LocalDateTime)value).toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(LocalDate.class)) {
		writeValue(key, ((LocalDate)value).toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(LocalTime.class)) {
		writeValue(key, ((LocalTime)value).toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(Duration.class)) {
		writeValue(key, ((Duration)value).toString(), STRING_TYPE_REF);
	    }
	    else if (typeRef.rawType.equals(Boolean.class) || typeRef.rawType.equals(boolean.class)) {
		if (key.isEmpty()) {
		    generator.writeBoolean((Boolean)value);
		}
		else {
		    generator.writeBooleanField(key, (Boolean)value);
		}
	    }
	    else if (ByteString.class.isAssignableFrom(typeRef.rawType)) {
		// Byte content is written as Base64 text.
		writeValue(key,  ((ByteString)value).toBase64String(), STRING_TYPE_REF);
	    }
	    else {
		// Any other declared type ends here, Object included. Items typed as Object must therefore
		// be TypedValue wrappers, the two marker singletons, or values that a converter accepts.
		throw new RtMetadataSerializerException(String.format("Unsupported object type '%s' for field '%s'", value.getClass().toString(), key));
	    }
	}

	/**
	 * Java enums written here must implement ISerializableEnum, otherwise the cast fails.
	 */
	private String enumToText(Object value) {
	    return ((ISerializableEnum)value).getSerializationName();
	}

	private static String typeSetToText(G5TypeSet typeSet) {
	    return typeSet.serializeById();
	}

	/**
	 * Example: en "Color" with ru "Tsvet" gives "Color#Tsvet". When both are "Color", the text is
	 * just "Color".
	 */
	private static String termToText(Term term) {
	    if (term.en().equals(term.ru()))
	        return term.en();
	    else
            return term.en() + '#' + term.ru();
	}

	/**
	 * Same scheme as termToText, but the single form uses asString while the joined form uses each
	 * half's toString.
	 */
	private static String namespaceTermToText(NamespaceTerm term) {
	    if (term.en().equals(term.ru()))
	        return term.en().asString();
	    else
            return term.en() + "#" + term.ru();
	}

	/**
	 * Example: a type id "X" with item id "a" gives "X#a"; the type id is also recorded through
	 * typeIdOf.
	 */
	private String enumItemToText(IG5EnumItem item) {
	    return typeIdOf(item.getG5Type()) + '#' + item.id();
	}

	/**
	 * Only the annotation's type id is written.
	 */
	private String annotationToText(G5Annotation ann) {
	    return typeIdOf(ann.getG5Type());
	}


	/**
	 * Without type arguments each item gets OBJECT_TYPE_REF, so only items accepted by the earlier
	 * checks in writeValue can pass.
	 */
	private void writeCollection(String key, Collection<?> array, List<RtMetadataDeserializer.TypeRef> typeArguments) throws IOException {
	    if (key.isEmpty()) {
		generator.writeStartArray();
	    }
	    else {
		generator.writeArrayFieldStart(key);
	    }

	    for(Object item : array) {
		if (typeArguments.isEmpty()) {
		    writeValue("", item, OBJECT_TYPE_REF);
		}
		else {
		    writeValue("", item, typeArguments.get(0));
		}
	    }
	    generator.writeEndArray();
	}

	/**
	 * An empty key opens an anonymous object; otherwise the object opens as a named field.
	 */
	private void startObject(String key) throws IOException {
	    if (key.isEmpty()) {
		generator.writeStartObject();
	    }
	    else {
		generator.writeObjectFieldStart(key);
	    }
	}

	/**
	 * A map with a typed key becomes a JSON object keyed by the text form of each key. A raw map,
	 * or one with Object keys, becomes an array of {"_key", "_value"} objects, because keys of
	 * unknown type cannot be field names.
	 */
	private void writeMap(String key, Object map, List<RtMetadataDeserializer.TypeRef> typeArguments) throws IOException {
	    // Example: MdMap<String, Integer> holding "k"→1 has genericMap false and gives {"k":1}. A
	    // raw MdMap holding the same entry gives [{"_key":...,"_value":1}], where the key must
	    // still pass the Object checks.
	    boolean genericMap = typeArguments.isEmpty() || typeArguments.get(0).rawType.equals(Object.class);
	    if (!genericMap) {
		if (key.isEmpty()) {
		    generator.writeStartObject();
		}
		else {
		    generator.writeObjectFieldStart(key);
		}
	    }
	    else {
		if (key.isEmpty()) {
		    generator.writeStartArray();
		}
		else {
		    generator.writeArrayFieldStart(key);
		}
	    }

	    for(Pair<?, ?> item : (MdMap<?, ?>)map) {

		if (!genericMap) {
		    RtMetadataDeserializer.TypeRef keyType = typeArguments.get(0);
		    // A key type that has generic arguments of its own is rejected, because toText uses
		    // only the raw class.
		    if (!keyType.typeArguments.isEmpty())
		        throw new RtMetadataSerializerException("Illegal MdMap key type " + keyType.rawType);
		    // The field name is written apart, since an empty key text would read as no field name.
		    generator.writeFieldName(toText(item.getFirst(), keyType.rawType));
		    // The value gets an empty key because its field name was written just above.
		    writeValue("", item.getSecond(), typeArguments.get(1));
		}
		else {
		    generator.writeStartObject();
		    // Keys are always typed as Object here, so each key must be a TypedValue, a marker, or
		    // a value accepted by a converter.
		    writeValue(KEY_FIELD, item.getFirst(), OBJECT_TYPE_REF);
		    // A raw map also falls back to Object for its values.
		    writeValue(VALUE_FIELD, item.getSecond(), typeArguments.isEmpty() ? OBJECT_TYPE_REF : typeArguments.get(1));
		    generator.writeEndObject();
		}
	    }

	    if (!genericMap) {
		generator.writeEndObject();
	    }
	    else {
		generator.writeEndArray();
	    }
	}

	/**
	 * Builds a key from the name and parameter type names, without the return type. Example:
	 * get(String) gives "get(java.lang.String)", so overrides with covariant returns share one
	 * key.
	 */
	private static String methodSignature(Method method) {
	    StringBuilder sb = new StringBuilder(100);
	    sb.append(method.getName());

	    sb.append('(');
	    boolean first = true;
	    for(Class<?> cls : method.getParameterTypes()) {
		if (!first) {
		    sb.append(", ");
		}
		first = false;
		sb.append(cls.getName());
	    }
	    sb.append(')');
	    return sb.toString();
	}

	/**
	 * Breadth-first walk over every superinterface of a class, returning each one once. The start
	 * class is marked visited and never returned. Superclasses are not followed, since getMethods
	 * already includes their public methods.
	 */
	private static class ClassHierarchyWalker {
	    Deque<Class<?>> pendingInterfaces;

	    Set<Class<?>> visitedClasses = new HashSet<>();

	    ClassHierarchyWalker(Class<?> startClass) {
		visitedClasses.add(startClass);
		// The queue is seeded with the start class's direct interfaces only; deeper ones are added
		// as each interface is returned.
		pendingInterfaces = new ArrayDeque<>(Arrays.asList(startClass.getInterfaces()));
	    }

	    void enqueueSupertypes(Class<?> cls) {
		visitedClasses.add(cls);
		for(Class<?> superCls : cls.getInterfaces()) {
		    if (!visitedClasses.contains(superCls)) {
			pendingInterfaces.add(superCls);
		    }
		}
	    }

	    /**
	     * Returns null once no unvisited interface is left. An interface queued twice through
	     * different parents is dropped by the visited check.
	     */
	    Class<?> nextUnvisited() {
		while(!pendingInterfaces.isEmpty()) {
		    Class<?> nextClass = pendingInterfaces.remove();
		    if (!visitedClasses.contains(nextClass)) {
			enqueueSupertypes(nextClass);
			return nextClass;
		    }
		}
		return null;
	    }
	}

	/**
	 * Returns the type's id text and records it in writtenTypes.
	 */
	private String typeIdOf(Object g5type) {
	    String id = ((IG5Type)g5type).serializeById();
	    this.writtenTypes.add(id);
	    return id;
	}
    }

    /**
     * Unchecked exception used for every serialization failure, including wrapped reflection and
     * I/O errors.
     */
    public static class RtMetadataSerializerException extends RuntimeException {
	public RtMetadataSerializerException(String message) {
	    super(message);
	}

	public RtMetadataSerializerException(Exception cause) {
	    super(cause);
	}

	public RtMetadataSerializerException(String message, Exception cause) {
	    super(message, cause);
	}
    }
}
