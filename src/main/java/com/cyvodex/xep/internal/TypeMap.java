package com.cyvodex.xep.internal;

import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.InterfaceResolver;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Serialized;
import com.cyvodex.xep.metadata.Mapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps Java to AVRO data types and returns Java types for AVRO types.
 *
 */
public final class TypeMap
{
	// Hashmap to specify AVRO->java mapping (includes AVRO collection types)
	private static HashMap<String, Type> AVROtoJAVATypeMap = new HashMap<>();

	static {
		AVROtoJAVATypeMap.put("boolean", Boolean.class);
		AVROtoJAVATypeMap.put("short", Short.class);
		AVROtoJAVATypeMap.put("int", Integer.class);
		AVROtoJAVATypeMap.put("long", Long.class);
		AVROtoJAVATypeMap.put("double", Double.class);
		AVROtoJAVATypeMap.put("bytes", Byte[].class);
		AVROtoJAVATypeMap.put("string", String.class);

		AVROtoJAVATypeMap.put("time-millis", Time.class);
		AVROtoJAVATypeMap.put("timestamp-millis", Timestamp.class);
		AVROtoJAVATypeMap.put("date", Date.class);
		AVROtoJAVATypeMap.put("decimal", BigDecimal.class);

		AVROtoJAVATypeMap.put("array", ArrayList.class);
		AVROtoJAVATypeMap.put("map", HashMap.class);
		// use the string type to map unions, enums and records
		AVROtoJAVATypeMap.put("union", String.class);
		AVROtoJAVATypeMap.put("enum", String.class);
		AVROtoJAVATypeMap.put("record", String.class);
	}

	/**
	 * Create Field meta data array for an event.
	 *
	 * @param eventClass the event used.
	 * @param persister EventPersister
	 * @param flatMode Put object fields in one schema?
	 *
	 * @return A definition of the named fields
	 */
	public static ArrayList<FOIFieldMetadata> getAVROFieldMetaDataArray(Class eventClass,
	                                                         EventPersister persister,
	                                                         Boolean flatMode)
	{
		// Each top-level call starts with an empty set of embedded types.
		return getAVROFieldMetaDataArray(eventClass, persister, flatMode, new HashSet<Class>());
	}

	/**
	 * Create Field meta data for an event. Maps Java to AVRO types.
	 *
	 *
	 * @param eventClass the event used.
	 * @param persister EventPersister
	 * @param flatMode Put object fields in one schema?
	 * @param embeddedTypes Java classes encountered in the schema of an "extent"
	 *
	 * @return A definition of the named fields
	 */
	public static ArrayList<FOIFieldMetadata> getAVROFieldMetaDataArray(Class eventClass,
	                                         	EventPersister persister,
	                                         	Boolean flatMode,
	                                         	Set<Class> embeddedTypes)
	{
		ArrayList<FOIFieldMetadata> fmda = new ArrayList<FOIFieldMetadata>();

		// collect the fields of the class
		List<Field> fields = Mapper.getAllFields(eventClass, flatMode);

		for (int i = 0; i < fields.size(); ++i) {
			Field field = fields.get(i);
			Class javaType = field.getType();
			FOIFieldMetadata fmd;
			// The interface resolver is passed only in flat mode. In nested mode interface-typed
			// fields are recorded as the interface.
			if (flatMode) {
				fmd = TypeMap.getAVROFieldMetaData(field, javaType, persister.getInterfaceResolver(), embeddedTypes);
			} else {
				fmd = TypeMap.getAVROFieldMetaData(field, javaType, null, embeddedTypes);
			}
			// The name is set here and not by getAVROFieldMetaData, so element, key and value
			// metadata created while recursing stay unnamed.
			fmd.name = field.getName();
			fmda.add(fmd);
		}
		return fmda;
	}

	/**
	 * Create Field meta data for the type of a field.
	 *
	 * Map to an AVRO storage type. Types that are not recognized are treated as embedded objects.
	 *
	 * Broadly, the Java and AVRO data types have similar concepts except for some conversion required for non-primitive data types.
	 * Examples (left= AVRO, right=Java)
	 *   boolean = boolean
	 *   long = long
	 *   int = int
	 *   short = short
	 *   float = float
	 *   double = double
	 *   string = java.lang.String, char
	 *   bytes = byte, byte[]
	 *   @time-millis = java.sql.Time
	 *   @date = java.sql.Date
	 *   @timestamp-millis = java.sql.Timestamp
	 *   @decimal = java.math.BigDecimal

	 * @param field The field
	 * @param javaType The field's Java type
	 * @param interfaceResolver an optional interface implementation finder
	 * @param embeddedTypes Java classes encountered in the schema of an "extent"
	 *
	 * @return FOIFieldMetadata
	 **/
	public static FOIFieldMetadata getAVROFieldMetaData(Field field, Class javaType, InterfaceResolver interfaceResolver, Set<Class> embeddedTypes)
	{
		Class baseClass;
		int arrayDimension;

		// serializable types on the annotation always take precedence
		if (field.isAnnotationPresent(Serialized.class)) {
			Class type = field.getType();
			if (!type.isArray() && !Serializable.class.isAssignableFrom(type)) {
				throw new XEPException("Field marked with @Serialized but does not implement java.io.Serializable.");
			}
			return new FOIFieldMetadata("bytes");
		}

		// Arrays
		if (javaType.isArray()) {
			baseClass = getArrayType(javaType);
			arrayDimension = getArrayDimension(javaType);

			// char[] is automatically coerced to the string type
			if (baseClass == char.class) {
				if (arrayDimension == 1) {
					return new FOIFieldMetadata("string");
				} else {
					--arrayDimension;
					baseClass = String.class;
				}
			}
			// byte[] - is automatically coerced to the type "bytes"
			else if (baseClass == byte.class) {
				// byte[] becomes "bytes". byte[][] becomes an array of dimension 1 whose elements
				// map through the byte rule to "bytes".
				if (arrayDimension == 1) {
					return new FOIFieldMetadata("bytes");
				} else {
					--arrayDimension;
					baseClass = byte.class;
				}
			}

			FOIFieldMetadata fmd = new FOIFieldMetadata("array");
			// Recursively process the nested array elements
			FOIFieldMetadata valueFMD = getAVROFieldMetaData(field, baseClass, interfaceResolver, embeddedTypes);
			fmd.collectionType = fmd.new CollectionType(arrayDimension, null, valueFMD);
			return fmd;
		}

		// java.util.Collection - Collection is an array.
		// List and Set extend collection.
		if (Collection.class.isAssignableFrom(javaType)) {
			// The field must be declared with type arguments. A raw Collection type makes this
			// cast throw ClassCastException.
			Type genericType = field.getGenericType();

			// unique: Generic datatypes belonging to arrays must be declared explicitly (e.g. ArrayList<Integer>() is ok).
			FOIFieldMetadata valuesFMD = getGenericTypeMetadata(field,
					((ParameterizedType) genericType).getActualTypeArguments()[0], interfaceResolver, embeddedTypes);

			FOIFieldMetadata fmd = new FOIFieldMetadata("array");
			fmd.collectionType = fmd.new CollectionType(0, null, valuesFMD);
			return fmd;
		}

		// java.util.Map
		if (Map.class.isAssignableFrom(javaType)) {
			// unique: all Maps become AVRO maps
			FOIFieldMetadata fmd = new FOIFieldMetadata("map");

			// Type argument 0 gives the key and argument 1 the value. A raw Map type makes the
			// cast throw ClassCastException.
			Type genericType = field.getGenericType();
			FOIFieldMetadata keyFMD = getGenericTypeMetadata(field,
					((ParameterizedType) genericType).getActualTypeArguments()[0], interfaceResolver, embeddedTypes);

			FOIFieldMetadata valuesFMD = getGenericTypeMetadata(field,
					((ParameterizedType) genericType).getActualTypeArguments()[1], interfaceResolver, embeddedTypes);

			fmd.collectionType = fmd.new CollectionType(0, keyFMD, valuesFMD);
			return fmd;
		}

		// int and long must be used if identity is set
		if (field.isAnnotationPresent(Id.class)) {
			Id idAnnotation = field.getAnnotation(Id.class);
			if (idAnnotation.generated()) {
				if (javaType == long.class || javaType == Long.class) {
					FOIFieldMetadata fmd = new FOIFieldMetadata("long");
					fmd.isIdentity = true;
					return fmd;
				} else if (javaType == int.class || javaType == Integer.class) {
					FOIFieldMetadata fmd = new FOIFieldMetadata("int");
					fmd.isIdentity = true;
					return fmd;
				}
			}
		}

		// string
		if (javaType == String.class || javaType == char.class || javaType == Character.class) {
			return new FOIFieldMetadata("string");
		}
		// long
		else if (javaType == long.class || javaType == Long.class) {
			return new FOIFieldMetadata("long");
		}
		// integer
		else if (javaType == int.class || javaType == Integer.class) {
			return new FOIFieldMetadata("int");
		}
		// decimal
		else if (javaType == BigDecimal.class) {
			// BigDecimal is stored as "bytes" with the logical type "decimal".
			return new FOIFieldMetadata("bytes", "decimal");
		}
		// short
		else if (javaType == short.class || javaType == Short.class) {
			return new FOIFieldMetadata("short");
		}
		// boolean
		else if (javaType == boolean.class || javaType == Boolean.class) {
			return new FOIFieldMetadata("boolean");
		}
		// byte
		else if (javaType == byte.class || javaType == Byte.class) {
			return new FOIFieldMetadata("bytes");
		}
		// double
		else if (javaType == double.class || javaType == Double.class) {
			return new FOIFieldMetadata("double");
		}
		// float
		else if (javaType == float.class || javaType == Float.class) {
			return new FOIFieldMetadata("float");
		}
		// java.sql.Date is assumed to be days since the epoch.
		// The AVRO date annotation specifies the schemas are in days.
		else if (javaType == Date.class) {
			return new FOIFieldMetadata("int", "date");
		}
		// java.sql.Time is assumed to be millis since midnight.
		// The AVRO time-millis annotation specifies the schemas are in millis.
		else if (javaType == Time.class) {
			return new FOIFieldMetadata("int", "time-millis");
		}
		// java.sql.Timestamp and util.Date are stored as strings annotated timestamp-millis
		else if (javaType == Timestamp.class || javaType == java.util.Date.class) {
			// Both timestamp classes share one string encoding with the logical type
			// "timestamp-millis".
			return new FOIFieldMetadata("string", "timestamp-millis");
		}
		// enum
		else if (javaType.isEnum()) {
			// The enum schema is named by its simple name, and its symbols are the constants'
			// toString() values in declaration order.
			FOIFieldMetadata fmd = new FOIFieldMetadata(javaType.getSimpleName());
			fmd.isEnum = true;
			//Get enum values
			Object[] constants = javaType.getEnumConstants();
			for (int i = 0; i < constants.length; i++) {
				fmd.additionalInfo.add(constants[i].toString());
			}
			return fmd;
		} else {
			// Treat javaType as an embedded object for purpose of persistence
			// Type - extract name from Java type and add to list of event classes that need schema and wrapper code created
			// Interfaces are replaced by their implementation class when a resolver is available
			if (interfaceResolver != null && javaType.isInterface()) {
				javaType = interfaceResolver.getImplementationClass(field.getDeclaringClass(), field.getName(), javaType);
			}
			// The set collapses duplicates, so each embedded class is listed once per extent.
			embeddedTypes.add(javaType);
			// The schema name is the full binary name, for example a.b.Outer$Inner, because
			// normalizeName leaves it unchanged.
			return new FOIFieldMetadata(normalizeName(javaType.getName()));
		}
	}

	/**
	 * Get Java type for a passed AVRO type.
	 *
	 * @param AVROType String
	 * @return Type
	 */
	public static Type getJavaType(String AVROType)
	{
		// Returns null for any name not in the table.
		return AVROtoJAVATypeMap.get(AVROType);
	}


	/**
	 * Extract Avro type for Java type.
	 * Determine the Java base type inside of arrays, lists, and maps
	 *
	 * @param field The field
	 * @param javaType extracted Java type
	 * @param interfaceResolver an optional interface implementation finder
	 * @param embeddedTypes Java classes encountered in the schema of an "extent"
	 *
	 * @return FOIFieldMetadata
	 **/
	public static FOIFieldMetadata getGenericTypeMetadata(Field field, Type javaType, InterfaceResolver interfaceResolver, Set<Class> embeddedTypes)
	{
		// java.util.Collection - Collection is an array.
		// NOTE: List and Set extend collection.
		// Use the rawType to extract the Java class.
		if (javaType instanceof ParameterizedType) {
			Type rawType = ((ParameterizedType) javaType).getRawType();

			if (Collection.class.isAssignableFrom((Class) rawType)) {

				// Unique - Generic datatypes belonging to arrays must be declared explicitly (e.g. ArrayList<Integer>() is ok).
				FOIFieldMetadata valuesFMD = getGenericTypeMetadata(field,
						((ParameterizedType) javaType).getActualTypeArguments()[0], interfaceResolver, embeddedTypes);
				FOIFieldMetadata arrayFMD = new FOIFieldMetadata("array");
				arrayFMD.collectionType = arrayFMD.new CollectionType(0, null, valuesFMD);
				return arrayFMD;

			} else if (Map.class.isAssignableFrom((Class) rawType)) {
				// NOTE: all Maps become AVRO maps
				FOIFieldMetadata mapFMD = new FOIFieldMetadata("map");

				if (javaType instanceof ParameterizedType) {

					// Unique: nested map keys are described as strings.
					FOIFieldMetadata keyFMD = new FOIFieldMetadata("string");

					// Unique: Values are based on types allowed for collections.
					FOIFieldMetadata valuesFMD = getGenericTypeMetadata(field,
							((ParameterizedType) javaType).getActualTypeArguments()[1], interfaceResolver, embeddedTypes);
					mapFMD.collectionType = mapFMD.new CollectionType(0, keyFMD, valuesFMD);
					return mapFMD;

				} else {
					System.out.println("getGenericTypeMetadata() for a map, genericType is not parameterized");
					return new FOIFieldMetadata("bytes");
				}
			}

			// other parameterized types are described by their raw class
			return getAVROFieldMetaData(field, (Class) rawType, interfaceResolver, embeddedTypes);
		}

		// Only a plain Class gets here. A wildcard, a type variable or a generic array argument
		// (List<?>, List<T>, List<X>[]) makes this cast throw ClassCastException.
		return getAVROFieldMetaData(field, (Class) javaType, interfaceResolver, embeddedTypes);
	}

	/**
	 * Returns the java type name unchanged.
	 *
	 * @param javaClassName
	 *
	 * @return the java type name.
	 */
	public static String normalizeName(String javaClassName)
	{
		return javaClassName;
	}

	/**
	 * Count the number of [] pairs.
	 *
	 * @param javaType Type
	 * @return int
	 *
	 */
	public static int getArrayDimension(Class javaType)
	{
		// The argument must be an array class, because a non-array has a null component type.
		// Example: int[][][] gives 3.
		int d = 1;
		Class type = javaType.getComponentType();
		while (type.isArray()) {
			type = type.getComponentType();
			++d;
		}
		return d;
	}

	/**
	 * Java type with the pairs of [] removed
	 *
	 * @param type Type
	 * @return Class<?>
	 *
	 */
	public static Class<?> getArrayType(Class type)
	{
		// The argument must be an array class. Example: String[][] gives String.
		type = type.getComponentType();
		while (type.isArray()) {
			type = type.getComponentType();
		}
		return type;
	}

	/**
	 * Count the number of [] pairs.
	 *
	 * @param javaType Type
	 * @return int
	 *
	 */
	public static int getParameterizedArrayDimension(Type javaType)
	{
		// The argument must be a GenericArrayType. Example: List<String>[][] gives 2.
		int d = 1;
		Type type =((GenericArrayType) javaType).getGenericComponentType();
		while ((type instanceof GenericArrayType)) {
			type = ((GenericArrayType) type).getGenericComponentType();
			++d;
		}

		return d;
	}

	/**
	 * Java T with the pairs of [][]... removed
	 *
	 * @param type Type
	 * @return Type
	 *
	 */
	public static Type getParameterizedArrayType(Type type)
	{
		// Example: List<String>[][] gives List<String>.
		type = ((GenericArrayType) type).getGenericComponentType();
		while ((type instanceof GenericArrayType)) {
			type = ((GenericArrayType) type).getGenericComponentType();
		}

		return type;
	}

	/**
	 * Returns the outermost enclosing class of a member class.
	 *
	 * @param clazz Class
	 * @return Class
	 */
	static Class getTopLevelClass(Class clazz)
	{
		// Only member classes are walked outward. Local and anonymous classes are returned
		// unchanged.
		if (clazz.isMemberClass()) {
			return getTopLevelClass(clazz.getDeclaringClass());
		} else {
			return clazz;
		}
	}

	/**
	 * Check to see if the type is from a system (or JVM) package, judged by its package name.
	 *
	 * @param javaType Type
	 *
	 * @return boolean
	 */
	public static boolean isSystemType(Class javaType)
	{
		// A class with no package counts as a system type. The prefix test also matches javax and
		// any other package starting with "java".
		return javaType.getPackage() == null
				|| javaType.getPackage().getName().startsWith("java");
	}
}
