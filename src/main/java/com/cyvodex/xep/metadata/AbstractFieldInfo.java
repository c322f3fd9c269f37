/*
 * Holds one field's type code, array dimension, Java class and nested element types, and converts
 * the field's values to and from ListReader and ListWriter elements. Codes 0 to 21 are positions
 * in CODED_TYPES, and computeJavaTypeCode gives 22 to 24 to enums, other classes and interfaces.
 * In the readers and writers, 25 to 28 stand for serialized values, lists, sets and maps. Reading
 * and writing branch on arrayDim first and then on typeCode, recursing through nestedTypes for
 * elements, keys and values. Each writer must therefore append elements in the exact order its
 * reader consumes them. Subclasses supply field access and the primitive and array readers.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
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
 * A schema field mapped onto a value: the type code of its Java type, and the reading and writing
 * of values, arrays, lists, sets and maps that all mappings share.
 */
public abstract class AbstractFieldInfo {
	/**
	 * These codes are indexes into CODED_TYPES, so reordering either one breaks
	 * computeJavaTypeCode; codes 0 to 7 are the primitive types.
	 */
	public static final int PRIMITIVE_SHORT_TYPE = 0;
	public static final int PRIMITIVE_INT_TYPE = 1;
	public static final int PRIMITIVE_LONG_TYPE = 2;
	public static final int PRIMITIVE_FLOAT_TYPE = 3;
	public static final int PRIMITIVE_DOUBLE_TYPE = 4;
	public static final int PRIMITIVE_BOOLEAN_TYPE = 5;
	public static final int PRIMITIVE_BYTE_TYPE = 6;
	public static final int PRIMITIVE_CHAR_TYPE = 7;
	public static final int STRING_TYPE = 8;
	public static final int SHORT_TYPE = 9;
	public static final int INTEGER_TYPE = 10;
	public static final int LONG_TYPE = 11;
	public static final int FLOAT_TYPE = 12;
	public static final int DOUBLE_TYPE = 13;
	public static final int BOOLEAN_TYPE = 14;
	public static final int BYTE_TYPE = 15;
	public static final int CHARACTER_TYPE = 16;
	public static final int DATE_TYPE = 17;
	public static final int TIME_TYPE = 18;
	public static final int TIMESTAMP_TYPE = 19;
	public static final int JAVA_UTIL_DATE_TYPE = 20;
	public static final int BIG_DECIMAL_TYPE = 21;

	// the Java types of codes 0 to 21, in code order
	private static final List<Class<?>> CODED_TYPES = List.of(short.class, int.class, long.class, float.class,
			double.class, boolean.class, byte.class, char.class, String.class, Short.class, Integer.class, Long.class,
			Float.class, Double.class, Boolean.class, Byte.class, Character.class, Date.class, Time.class,
			Timestamp.class, java.util.Date.class, BigDecimal.class);

	public final String name;
	public final AbstractSchema schema;
	public final String origin;
	public final boolean isGenerated;
	public final boolean isIdentity;

	/**
	 * typeCode and arrayDim drive every branch below; nestedTypes[0] is a list or set's element
	 * type or a map's key type, and nestedTypes[1] is a map's value type.
	 */
	public int typeCode;
	public int arrayDim;
	public Class clazz;
	public boolean isPrimitive;
	public AbstractFieldInfo[] nestedTypes;

	public AbstractFieldInfo(String name, AbstractSchema schema, String origin, boolean isGenerated, boolean isIdentity) {
		this.name = name;
		this.schema = schema;
		this.origin = origin;
		this.isGenerated = isGenerated;
		this.isIdentity = isIdentity;
	}

	public AbstractSchema getSchema() {
		return schema;
	}

	public int getArrayDim() {
		return arrayDim;
	}

	/**
	 * The type code of a Java type that is not an array, list, set or map.
	 */
	int computeJavaTypeCode(Class<?> type) {
		// Matching is exact, so Timestamp finds its own entry while an unlisted class, even a
		// subclass of a listed one, falls through to 22, 23 or 24.
		int code = CODED_TYPES.indexOf(type);
		if (code >= 0)
			return code;
		if (type.isEnum())
			return 22;
		return type.isInterface() ? 24 : 23;
	}

	public abstract Object get(Object object);

	public abstract void set(Object object, Object value);

	public abstract void setBoolean(Object o, boolean v);

	public abstract void setByte(Object o, byte v);

	public abstract void setChar(Object o, char v);

	public abstract void setDouble(Object o, double v);

	public abstract void setFloat(Object o, float v);

	public abstract void setInt(Object o, int v);

	public abstract void setLong(Object o, long v);

	public abstract void setShort(Object o, short v);

	public abstract short getShort(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract int getInt(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract long getLong(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract float getFloat(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract double getDouble(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract byte getByte(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract boolean getBoolean(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract char getChar(Object o) throws IllegalArgumentException, IllegalAccessException;

	public abstract Class getType();

	public abstract String getDeclaringClassName();

	/** Reads this field's value from vList into object. */
	public abstract void read(ListReader vList, EventPersister persister, Object object);

	/** Appends this field's value in object to vList. */
	public abstract void write(Object object, ListWriter vList, EventPersister persister);

	abstract void readPrimitive(ListReader vList, Object object);

	abstract Object read1DimArray(ListReader vList, EventPersister persister);

	abstract Object read2DimArray(ListReader vList, EventPersister persister);

	abstract void writePrimitive(Object object, ListWriter vList);

	/** Sets a primitive field from its boxed value. */
	void setPrimitive(Object o, Object value) {
		// Narrowing uses Number conversions, so a Long 300 set into a byte field becomes 44; a
		// char takes the first character of a non-Character value's text, e.g. "xy" gives 'x'.
		// Codes above 7 match no case and set nothing.
		switch (typeCode) {
			case PRIMITIVE_SHORT_TYPE: setShort(o, ((Number) value).shortValue()); break;
			case PRIMITIVE_INT_TYPE: setInt(o, ((Number) value).intValue()); break;
			case PRIMITIVE_LONG_TYPE: setLong(o, ((Number) value).longValue()); break;
			case PRIMITIVE_FLOAT_TYPE: setFloat(o, ((Number) value).floatValue()); break;
			case PRIMITIVE_DOUBLE_TYPE: setDouble(o, ((Number) value).doubleValue()); break;
			case PRIMITIVE_BOOLEAN_TYPE: setBoolean(o, (Boolean) value); break;
			case PRIMITIVE_BYTE_TYPE: setByte(o, ((Number) value).byteValue()); break;
			case PRIMITIVE_CHAR_TYPE: setChar(o, value instanceof Character ? (Character) value : value.toString().charAt(0)); break;
		}
	}

	/** Reads a value that is not a primitive and not an array (type codes 8 and up). */
	Object readValue(ListReader vList, EventPersister persister, Object object) {
		try {
			// A null element is consumed with next() so the cursor moves on to the following
			// field; codes 23 and up skip this check and handle null in their own branch.
			if (typeCode < 23 && vList.isNull()) {
				vList.next();
				return null;
			}
			switch (typeCode) {
				case STRING_TYPE: return vList.getString();
				case SHORT_TYPE: return vList.getShort();
				case INTEGER_TYPE: return vList.getInt();
				case LONG_TYPE: return vList.getLong();
				case FLOAT_TYPE: return vList.getFloat();
				case DOUBLE_TYPE: return vList.getDouble();
				case BOOLEAN_TYPE: return vList.getBoolean();
				case BYTE_TYPE: return vList.getByte();
				// Characters are written as text, so the first char is read back; enums (22) are
				// rebuilt from the name that writePrimitiveBoxed writes.
				case CHARACTER_TYPE: return vList.getString().charAt(0);
				case DATE_TYPE: return vList.getDate();
				case TIME_TYPE: return vList.getTime();
				case TIMESTAMP_TYPE: return vList.getTimestamp();
				case JAVA_UTIL_DATE_TYPE: return vList.getUtilDate();
				case BIG_DECIMAL_TYPE: return vList.getBigDecimal();
				case 22: return Enum.valueOf(clazz, vList.getString());
				case 23: return schema.read(vList, persister);
				case 25: {
					byte[] bytes = vList.getBytesXEP();
					return bytes == null ? null : new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
				}
				case 26: return readList(vList, persister);
				case 27: return readSet(vList, persister);
				case 28: return readMap(vList, persister);
				default: throw new XEPException(String.format("Unknown type: %s", typeCode));
			}
		} catch (XEPException e) {
			throw e;
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	Object readItem(ListReader vList, EventPersister persister) {
		return arrayDim > 0 ? readArray(vList, persister) : readValue(vList, persister, null);
	}

	Object readArray(ListReader vList, EventPersister persister) {
		// Serialized values are stored as one blob whatever their dimension, matching writeArray,
		// so they are read back whole; only dimensions 1 and 2 are read element by element.
		if (typeCode == 25)
			return readValue(vList, persister, null);
		if (arrayDim == 1)
			return read1DimArray(vList, persister);
		if (arrayDim == 2)
			return read2DimArray(vList, persister);
		throw new XEPException("Only up to two dimensional arrays supported.");
	}

	Object readList(ListReader vList, EventPersister persister) {
		return readCollection(vList, persister, ArrayList.class);
	}

	Object readSet(ListReader vList, EventPersister persister) {
		return readCollection(vList, persister, HashSet.class);
	}

	private Object readCollection(ListReader vList, EventPersister persister, Class<?> defaultClass) {
		try {
			ListReader items = vList.getInnerList();
			// With no inner list the result is null, not an empty collection.
			if (items == null)
				return null;
			// The field's own class is used when it is concrete, so a field declared LinkedList
			// gets a LinkedList while one declared List gets an ArrayList.
			Collection<Object> collection = (Collection<Object>) newContainer(defaultClass);
			for (int i = 0, count = items.count(); i < count; i++)
				collection.add(nestedTypes[0].readItem(items, persister));
			return collection;
		} catch (XEPException e) {
			throw e;
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	Object readMap(ListReader vList, EventPersister persister) {
		try {
			ListReader entries = vList.getInnerList();
			if (entries == null)
				return null;
			Map<Object, Object> map = (Map<Object, Object>) newContainer(HashMap.class);
			for (int i = 0, count = entries.count(); i < count; i++) {
				// Each entry is an inner list holding the key and then the value, as writeMap
				// writes it; a repeated key keeps the later value.
				ListReader entry = entries.getInnerList();
				map.put(nestedTypes[0].readItem(entry, persister), nestedTypes[1].readItem(entry, persister));
			}
			return map;
		} catch (XEPException e) {
			throw e;
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	// the field's own class, or defaultClass where that is an interface or abstract
	private Object newContainer(Class<?> defaultClass) throws ReflectiveOperationException {
		// The chosen class needs a no-argument constructor; without one, the reflective exception
		// is wrapped in XEPException by the calling reader.
		Class<?> type = clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) ? defaultClass : clazz;
		return type.getDeclaredConstructor().newInstance();
	}

	/** Writes a value of type codes 0 to 22, primitives as their boxes. */
	void writePrimitiveBoxed(Object value, ListWriter vList) {
		try {
			// A null value becomes a null element, which readValue turns back into null for these
			// codes.
			if (value == null) {
				vList.setNull();
				return;
			}
			switch (typeCode) {
				// All integral types are widened to long and floating types to double, so a float
				// 0.1f is stored as about 0.10000000149; readValue then asks for the field's own
				// type.
				case PRIMITIVE_SHORT_TYPE: case PRIMITIVE_INT_TYPE: case PRIMITIVE_LONG_TYPE: case PRIMITIVE_BYTE_TYPE:
				case SHORT_TYPE: case INTEGER_TYPE: case LONG_TYPE: case BYTE_TYPE:
					vList.set(((Number) value).longValue()); break;
				case PRIMITIVE_FLOAT_TYPE: case PRIMITIVE_DOUBLE_TYPE: case FLOAT_TYPE: case DOUBLE_TYPE:
					vList.set(((Number) value).doubleValue()); break;
				case PRIMITIVE_BOOLEAN_TYPE: case BOOLEAN_TYPE:
					vList.set(((Boolean) value).booleanValue()); break;
				// Date and Time use setH while Timestamp and java.util.Date use set, and readValue
				// pairs them with getDate/getTime and getTimestamp/getUtilDate, so a code must
				// keep the same pairing on both sides.
				case DATE_TYPE: case TIME_TYPE:
					vList.setH((java.util.Date) value); break;
				case TIMESTAMP_TYPE: case JAVA_UTIL_DATE_TYPE:
					vList.set((java.util.Date) value); break;
				case 22:
					vList.set(((Enum<?>) value).name()); break;
				// char and Character become one-letter strings and BigDecimal its toString text.
				default: // String, char, Character, BigDecimal
					vList.set(value.toString());
			}
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	void writeItem(Object value, ListWriter vList, EventPersister persister) {
		// arrayDim is tested first, so a String[] goes to writeArray rather than being written as
		// a single value.
		if (arrayDim > 0)
			writeArray(value, vList, persister);
		else if (typeCode <= 22)
			writePrimitiveBoxed(value, vList);
		else if (typeCode == 23)
			schema.write(value, vList, persister);
		else if (typeCode == 25)
			PrimitiveSchema.writeSerialized(value, vList);
		else if (typeCode == 26 || typeCode == 27)
			writeList((Collection<?>) value, vList, persister);
		else if (typeCode == 28)
			writeMap((Map<?, ?>) value, vList, persister);
		else
			throw new XEPException(String.format("Unknown type: %s", typeCode));
	}

	void writeArray(Object array, ListWriter vList, EventPersister persister) {
		// A serialized array is written whole as one blob, and a null array of any dimension
		// becomes a single null element.
		if (typeCode == 25)
			PrimitiveSchema.writeSerialized(array, vList);
		else if (arrayDim == 1 || array == null)
			write1DimArray(array, vList, persister);
		else if (arrayDim == 2) {
			// A two-dimensional array is one element holding a list of rows, each written as a
			// one-dimensional list, e.g. {{1,2},{3}} becomes [[1,2],[3]]; recycling clears the
			// pooled writer, so it happens only after vList.set.
			ListWriter rows = persister.getListWriter();
			for (int i = 0, len = Array.getLength(array); i < len; i++)
				write1DimArray(Array.get(array, i), rows, persister);
			vList.set(rows);
			persister.recycleListWriter(rows);
		} else
			throw new XEPException("Only up to two dimensional arrays supported.");
	}

	private void write1DimArray(Object array, ListWriter vList, EventPersister persister) {
		try {
			if (array == null)
				vList.setNull();
			else if (typeCode == PRIMITIVE_BYTE_TYPE)
				vList.set((byte[]) array);
			else if (typeCode == PRIMITIVE_CHAR_TYPE)
				vList.set(new String((char[]) array));
			else {
				ListWriter items = persister.getListWriter();
				for (int i = 0, len = Array.getLength(array); i < len; i++) {
					Object item = Array.get(array, i);
					if (typeCode <= 22)
						writePrimitiveBoxed(item, items);
					else if (typeCode == 23)
						((ArraySchema) schema).itemsSchema.write(item, items, persister);
					else if (typeCode == 28)
						writeMap((Map<?, ?>) item, items, persister);
					else
						writeList((Collection<?>) item, items, persister);
				}
				vList.set(items);
				persister.recycleListWriter(items);
			}
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	void writeList(Collection<?> list, ListWriter vList, EventPersister persister) {
		// A null collection is a null element; items follow the collection's iteration order.
		if (list == null) {
			vList.setNull();
			return;
		}
		ListWriter items = persister.getListWriter();
		for (Object item : list)
			nestedTypes[0].writeItem(item, items, persister);
		vList.set(items);
		persister.recycleListWriter(items);
	}

	/**
	 * Sets share the list layout; readSet and readList differ only in the container they build.
	 */
	void writeSet(Set<?> set, ListWriter vList, EventPersister persister) {
		writeList(set, vList, persister);
	}

	/** Writes a map as a list of (key, value) lists. */
	void writeMap(Map<?, ?> map, ListWriter vList, EventPersister persister) {
		if (map == null) {
			vList.setNull();
			return;
		}
		ListWriter entries = persister.getListWriter();
		// One entry writer is reused for every pair and cleared after each is appended, so each
		// entry holds exactly a key then a value; e.g. {k=v} becomes [[k,v]], the layout readMap
		// expects.
		ListWriter entry = persister.getListWriter();
		for (Map.Entry<?, ?> item : map.entrySet()) {
			nestedTypes[0].writeItem(item.getKey(), entry, persister);
			nestedTypes[1].writeItem(item.getValue(), entry, persister);
			entries.set(entry);
			entry.clearList();
		}
		vList.set(entries);
		persister.recycleListWriter(entry);
		persister.recycleListWriter(entries);
	}
}
