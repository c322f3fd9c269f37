/*
 * Describes one field of a dynamic record whose values live in an Object[] row, with idx naming
 * the slot, and moves that slot's value to and from ListReader and ListWriter lists.
 * createFieldInfo classifies the declared Java type once into typeCode, arrayDim and clazz. The
 * accessors and the read and write paths then dispatch on those values. On read, readPrimitive
 * stores scalars straight into the row, and arrays and other values go through readArray or
 * readValue before being stored. On write, the slot is fetched with getValue and routed by
 * typeCode to the primitive, boxed, reference, serialized or collection writers.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.InterfaceResolver;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ObjectInputStream;
import com.cyvodex.xep.internal.ObjectOutputStream;
import com.cyvodex.xep.internal.TypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 
 *	@exclude
 */
public final class DynamicFieldInfo extends AbstractFieldInfo {
	/**
	 * Position in the Object[] row that every accessor here reads or writes; setInfo fills it from
	 * the fieldIndex it is given.
	 */
	public int idx;

	public DynamicFieldInfo(String name, AbstractSchema schema, String origin, boolean isGenerated, boolean isIdentity) {
		super(name, schema, origin, isGenerated, isIdentity);
	}

	/**
	 * Object is refused before any state is built; setInfo then fills idx, arrayDim, clazz and
	 * typeCode, and isPrimitive is derived last because it needs the finished typeCode.
	 */
	public static DynamicFieldInfo	createFieldInfo(EventPersister persister,
											String fieldName,
											int fieldIndex,
											Class<?> type,
											AbstractSchema schema,
											String origin, boolean isGenerated, boolean isIdentity) {
		if (type == Object.class)
			throw new XEPException("java.lang.Object is not a valid XEP type.");
		DynamicFieldInfo fi = new DynamicFieldInfo(fieldName, schema, origin, isGenerated, isIdentity);
		fi.setInfo(persister, fieldIndex, type);

		// type codes below 7 are the primitive types
		fi.isPrimitive = fi.typeCode < PRIMITIVE_CHAR_TYPE;
		return fi;
	}

	/**
	 * For an array type, arrayDim and the element type come from TypeMap, so clazz and typeCode
	 * describe the element type, not the array type.
	 */
	private synchronized void setInfo(	EventPersister persister, int fieldIndex, Class<?> type) {
		idx = fieldIndex;
		if (type.isArray()) {
			arrayDim =	TypeMap.getArrayDimension(type);
			type =		TypeMap.getArrayType(type);
		}
		// clazz must be set before the interface branch, because getImplementationType reads it to
		// ask the resolver.
		this.clazz = type;
		if (type.isInterface()) {
			if (persister.getInterfaceResolver() != null) {
				// The recursive call overwrites clazz and typeCode with the resolver's class; the
				// arrayDim from the first pass stays unless the resolved class is itself an array.
				setInfo(persister, fieldIndex, getImplementationType(persister.getInterfaceResolver()));
			} else {
				// With no resolver an interface gets code 24; write sends a non-array field with
				// this code to its default case, so storing it raises Unknown type: 24.
				typeCode = 24;
			}
		} else {
			typeCode = this.computeJavaTypeCode(type);
		}
	}

	/**
	 * Returns the slot in the form the writers and set work with: a char[] as a String, a
	 * serialized object as bytes, a single char as a String, and any code not matched in the
	 * switch as the raw slot value from the second try.
	 */
	@Override
	public Object get(Object obj) {
		try {
			if (this.getArrayDim() > 0) {
				Object array = Array.get(obj, idx);
				// Only char[] becomes a String; a Character[] array is returned unchanged.
				if (this.typeCode == PRIMITIVE_CHAR_TYPE && array != null) {
					return new String((char[])array);
				}
				return array;
			} else {
				switch (typeCode) {
    				case 25:
    					return  getSerialized(obj);
    				case PRIMITIVE_CHAR_TYPE:
    				case CHARACTER_TYPE:
    					// Objects.toString keeps a null slot as null instead of turning it into
    					// the text null.
    					return Objects.toString(Array.get(obj, idx), null);
    				case PRIMITIVE_FLOAT_TYPE:
                        // getFloat and getDouble unbox, so a null slot for a primitive float or
                        // double raises NullPointerException, which the catch wraps; the wrapper
                        // cases only cast and let null through.
                        return getFloat(obj);
    				case FLOAT_TYPE:
    					return (Float)Array.get(obj, idx);
    				case PRIMITIVE_DOUBLE_TYPE:
    					return getDouble(obj);
                    case DOUBLE_TYPE:
                        return (Double)Array.get(obj, idx);
    			}
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
		// Reached for every non-array code that none of the cases above matched.
		try {
			return Array.get(obj, idx);
		} catch (Exception e2) {
			throw new XEPException(e2);
		}
	}

	/**
	 * Dynamic fields belong to no Java class, so this is null and write's reference error names
	 * the class as null.
	 */
	@Override
	public String getDeclaringClassName() {
		return null;
	}

	/**
	 * Passes null as the first argument along with this field's name and clazz, reduced to its
	 * element type if it is an array.
	 */
	private Class getImplementationType (InterfaceResolver interfaceResolver) {
		if (interfaceResolver == null) {
			return null;
		}

		Class cl =clazz;
		if (cl.isArray())
			cl = TypeMap.getArrayType(cl);
		
		return interfaceResolver.getImplementationClass(null, name, cl);
	}
	
	/**
	 * Produces the bytes for typeCode 25, and set turns them back with ObjectInputStream; a null
	 * slot gives null rather than bytes.
	 */
	private byte[] getSerialized(Object o) {
		try {
			Object obj = Array.get(o, idx);
			if (obj == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// bos.reset() comes after oos.reset(), so any bytes already in bos before writeObject
			// are dropped and the result holds only what writeObject writes.
			oos.reset(); bos.reset();
			oos.writeObject(obj);
			return bos.toByteArray();
		} catch (Exception e){
			throw new XEPException(e);
		}
	}
	
	@Override
	public Class getType() {
		return clazz;
	}

	/**
	 * Unlike the typed getters, Array.get also reads primitive arrays and boxes the element; an
	 * idx out of range or an obj that is not an array becomes XEPException.
	 */
	static Object getValue(int idx, Object obj)   {
		try {
			return Array.get(obj, idx);
		} catch(Exception e){
			throw new XEPException(e);
		}
	}

	/**
	 * Scalar codes up to PRIMITIVE_CHAR_TYPE are stored by readPrimitive itself; arrays and other
	 * values are read first and stored below.
	 */
	@Override
	public void read(ListReader vList, EventPersister persister, Object o) {
		Object value = null;
		
		if (arrayDim > 0) {
			value = readArray(vList, persister);
		} else {
			if (typeCode <= PRIMITIVE_CHAR_TYPE) {
				readPrimitive(vList, o);
				return;
			} else {
				value = readValue(vList, persister, o);
			}
		}
		try {
			// The value is stored only when o is an array; for any other o it is read and then
			// discarded, and a primitive array o fails the Object[] cast and becomes XEPException.
			if(o.getClass().isArray()){
				((Object[])o)[idx] = value; 
			}
			
		} catch(Exception e){
			throw new XEPException(e);
		}
	}

	/**
	 * Turns the form produced by get back into the stored form: bytes are deserialized, a String
	 * becomes a char[] for one-dimensional char fields, and scalar codes go through setPrimitive.
	 */
	@Override
	public void set(Object o, Object value) {
		try {
			if (typeCode == 25) {
				
				// A null byte array clears the slot instead of being deserialized.
				if (value == null) {
					((Object[])o)[idx] = null;
					return;
				}
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[])value));
				((Object[])o)[idx] = in.readObject();
				
			} else if (getArrayDim() == 0 &&
				typeCode <= PRIMITIVE_CHAR_TYPE) {
					setPrimitive(o,value);
			} else
			if (	getArrayDim() == 1 &&
					(typeCode == PRIMITIVE_CHAR_TYPE
					|| typeCode == CHARACTER_TYPE)) {
				
				((Object[])o)[idx] = ((String)value).toCharArray();
			
			} else {
				((Object[])o)[idx] = value;
			}
	
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/**
	 * Each typed setter boxes its argument into slot idx; an o that is not an Object[], or an idx
	 * outside it, becomes XEPException.
	 */
	@Override
	public void setBoolean(Object o, boolean b) {
		try { 
			((Object[]) o)[idx] = b;
		} catch (Exception e) { 
			throw new XEPException(e);
		}
	}

	@Override
	public void setByte(Object o, byte b) {
		try { 
			((Object[]) o)[idx] = b;
		} catch(Exception e) { 
			throw new XEPException(e);
		}
	}
	
	@Override
	public void setChar(Object o, char c) {
		try { 
			((Object[]) o)[idx] = c;
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}
	
	@Override
	public void setDouble(Object o, double d) {
		try { 
			((Object[]) o)[idx] = d;
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void setFloat(Object o, float f) {
		try { 
			((Object[]) o)[idx] = f;
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void setInt(Object o, int i) {
		try { 
			((Object[]) o)[idx] = i;
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void setLong(Object o, long l) {
		try { 
			((Object[]) o)[idx] = l;
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}
	
	@Override
	public void setShort(Object o, short s) {
		try { 
			((Object[]) o)[idx] = s;
		} catch(Exception ex) {
			throw new XEPException(ex);
		}
	}
	
	/**
	 * The typed getters unbox slot idx by cast; a null slot throws NullPointerException and a slot
	 * holding another wrapper type throws ClassCastException, neither wrapped in XEPException.
	 */
	@Override
	public short getShort(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Short) ((Object[]) o)[idx];
	}

	@Override
	public int getInt(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Integer) ((Object[]) o)[idx];
	}
	
	@Override
	public long getLong(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Long) ((Object[]) o)[idx];
	}

	@Override
	public float getFloat(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Float) ((Object[]) o)[idx];
	}
	
	@Override
	public double getDouble(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Double) ((Object[]) o)[idx];
	}
	
	@Override
	public byte getByte(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Byte) ((Object[]) o)[idx];
	}

	@Override
	public boolean getBoolean(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Boolean) ((Object[]) o)[idx];
	}

	@Override
	public char getChar(Object o) throws IllegalArgumentException, IllegalAccessException {
		return (Character) ((Object[]) o)[idx];
	}

	/**
	 * Reads one scalar and boxes it into the slot; a code outside the eight listed stores nothing.
	 */
	@Override
	void readPrimitive(ListReader vList, Object o) {
		try {
			switch (typeCode) {
				case PRIMITIVE_SHORT_TYPE:
					((Object[]) o)[idx] = vList.getShort(); break;
				case PRIMITIVE_INT_TYPE:
					((Object[]) o)[idx] = vList.getInt(); break;
				case PRIMITIVE_LONG_TYPE:
					((Object[]) o)[idx] = vList.getLong(); break;
				case PRIMITIVE_FLOAT_TYPE:
					((Object[]) o)[idx] = vList.getFloat(); break;
				case PRIMITIVE_DOUBLE_TYPE:
					((Object[]) o)[idx] = vList.getDouble(); break;
				// Booleans arrive as a short and any non-zero value is true; writePrimitive sends
				// them with set(boolean).
				case PRIMITIVE_BOOLEAN_TYPE:
					((Object[]) o)[idx] = vList.getShort() != 0; break;
				case PRIMITIVE_BYTE_TYPE:
					((Object[]) o)[idx] = vList.getByte(); break;
				case PRIMITIVE_CHAR_TYPE:
					// Chars travel as strings: an empty string stores char 0, because the
					// conditional's type is char and the zero boxes as a Character; a longer
					// string keeps only its first char; a null string ends in XEPException.
					String s = vList.getString();

					((Object[]) o)[idx] = (s.length() == 0 ? 0:
									 s.charAt(0)); break;
			}
		} catch(Exception ex) {
			throw new XEPException(ex);
		}
	}
	
	/**
	 * Char arrays come as one string; every other type comes as a byte blob that is returned as is
	 * for primitive bytes or parsed by a nested ListReader with the matching array getter. A null
	 * string or blob gives a null array.
	 */
	@Override
	Object read1DimArray(ListReader vList, EventPersister persister) {
		Object array = null;
		try {
			if (typeCode == PRIMITIVE_CHAR_TYPE) {
				String str = vList.getString();
				if (str == null) {
					return null;
				}
				return str.toCharArray();
			} else {
				byte[] vlistValue = vList.getBytesXEP();
				if (vlistValue == null) {
					return null;
				}
				if (typeCode == PRIMITIVE_BYTE_TYPE) {
					return vlistValue;
				}
				ListReader tList = new ListReader(vlistValue, vlistValue.length,
						null);
				// A typeCode with no case here leaves array null, and null is returned.
				switch (typeCode) {
				case PRIMITIVE_SHORT_TYPE:
					array = tList.getShortArray();
					break;
				case PRIMITIVE_INT_TYPE:
					array = tList.getIntArray();
					break;
				case PRIMITIVE_LONG_TYPE:
					array = tList.getLongArray();
					break;
				case PRIMITIVE_FLOAT_TYPE:
					array = tList.getFloatArray();
					break;
				case PRIMITIVE_DOUBLE_TYPE:
					array = tList.getDoubleArray();
					break;
				case PRIMITIVE_BOOLEAN_TYPE:
					array = tList.getBooleanArray();
					break;
				case STRING_TYPE:
					array = tList.getStringArray();
					break;
				case SHORT_TYPE:
					array = tList.getShortWArray();
					break;
				case INTEGER_TYPE:
					array = tList.getIntWArray();
					break;
				case LONG_TYPE:
					array = tList.getLongWArray();
					break;
				case FLOAT_TYPE:
					array = tList.getFloatWArray();
					break;
				case DOUBLE_TYPE:
					array = tList.getDoubleWArray();
					break;
				case BOOLEAN_TYPE:
					array = tList.getBooleanWArray();
					break;
				case BYTE_TYPE: {
					byte [] temp = tList.getByteWArray();
					// The wrapper-byte getter returns primitive bytes, so each one is boxed into
					// the Byte[] and no element can be null.
					Byte [] bArray = new Byte[temp.length];
					int i = 0;
					for (byte b : temp) bArray[i++] = Byte.valueOf(b);
					array = bArray;
					break;
				}
				case CHARACTER_TYPE:
					array = tList.getCharWArray();
					break;
				case DATE_TYPE:
					array = tList.getDateArray();
					break;
				case TIME_TYPE:
					array = tList.getTimeArray();
					break;
				case TIMESTAMP_TYPE:
					array = tList.getTimestampArray();
					break;
				case JAVA_UTIL_DATE_TYPE:
					array = tList.getUtilDateArray();
					break;
				case BIG_DECIMAL_TYPE:
					array = tList.getBigDecimalArray();
					break;
				// Enum constants travel by name; a null name stays null, and an unknown name makes
				// Enum.valueOf throw, which becomes XEPException.
				case 22:
					String [] enums = tList.getStringArray();
					int len = enums.length;
					array = Array.newInstance(clazz, len);
					for (int i = 0; i < len; i++) {
						if (enums[i] == null) {
							Array.set(array, i, null);
							continue;
						}
						Array.set(array, i, Enum.valueOf(clazz, enums[i]));
					}
					break;
				case 23:
					Class<?> type = clazz;
					int count = tList.count();
					array = Array.newInstance(type, count);
					// Reference elements are read by the item schema, so schema must be an
					// ArraySchema here or the cast fails.
					AbstractSchema tempSchema = ((ArraySchema)schema).itemsSchema;
					for (int i = 0; i < count; i++) {
						Array.set(array, i, tempSchema.read(tList, persister));
					}
					break;
				case 26:
					type = clazz;
					// List, Set and Map are replaced by ArrayList, HashSet and HashMap as the
					// component type, so each element from readList, readSet or readMap must be an
					// instance of that class for Array.set to accept it.
					if (type == List.class) {
						type = ArrayList.class;
					}
					count = tList.count();
					array = Array.newInstance(type, count);
					for (int i = 0; i < count; i++){
						Array.set(array, i, readList(tList, persister));
					}
					break;
				case 27:
					type = clazz;
					if (type == Set.class) {
						type = HashSet.class;
					}
					count = tList.count();
					array = Array.newInstance(type, count);
					for (int i = 0; i < count; i++){
						Array.set(array, i, readSet(tList, persister));
					}
					break;
				case 28:
					type = clazz;
					if (type == Map.class) {
						type = HashMap.class;
					}
					count = tList.count();
					array = Array.newInstance(type, count);
					for (int i = 0; i < count; i++){
						Array.set(array, i, readMap(tList, persister));
					}
					break;
				}
				return array;
			}

		} catch (Exception e) 
		{
			throw new XEPException(e);
		}
	}
	
	/**
	 * Reads an inner list whose items are successive one-dimensional arrays, each read by
	 * read1DimArray from the same list. An absent inner list returns null, and so does one with
	 * zero items, because the outer array is never created.
	 */
	@Override
	Object read2DimArray(ListReader vList, EventPersister persister) {
		ListReader tempList = null;
		try {
			tempList = vList.getInnerList();
		} catch (SQLException e) {
			throw new XEPException(e);
		}
		if (tempList == null) {
			return null;
		}
		int count = tempList.count();
		Object array = null;
		for (int i = 0; i < count; i++) {
			Object tempArray = read1DimArray(tempList, persister);
			// The outer array is sized by the first row's length, but each row slot is then
			// replaced, so rows may differ: rows of length 2, 5 and 1 create clazz[3][2] and end
			// as rows of 2, 5 and 1.
			if (array == null) {
				array = Array.newInstance(	clazz,
						count, tempArray == null ? 0 : Array.getLength(tempArray));
			}
			Array.set(array, i, tempArray);
		}
		return array;
	}

	/**
	 * Routes by arrayDim first, then by typeCode bands: up to PRIMITIVE_CHAR_TYPE as primitives,
	 * up to 22 as boxed values, 23 through the reference schema, and 25 to 28 in the switch.
	 */
	@Override
	public void write(Object obj, ListWriter vList, EventPersister persister) {
		try {
			if (arrayDim > 0) {
				writeArray(getValue(idx, obj), vList, persister);
				return;
			} else if (typeCode <= PRIMITIVE_CHAR_TYPE) {
				writePrimitive(obj, vList);
				return;
			} else if (typeCode <= 22) {
				writePrimitiveBoxed(getValue(idx, obj), vList);
				return;
			} else if (typeCode == 23) {
                try {
                    schema.write(getValue(idx, obj), vList, persister);
                } catch (XEPException e) {
                    // A reference whose class lacks a valid id is reported again with this field's
                    // name added; the original exception is rethrown when the message does not
                    // match.
                    String error = "Unable to store reference: class ";
                    if (e.getMessage().contains(error)) {
                        throw new XEPException(String.format("%s referenced by field \"%s\" of class \"%s\" does not have a valid user assigned ID",
                                e.getMessage(), name, getDeclaringClassName()));
                    }
                    throw e;
                }
                return;
            }

			switch (typeCode) {
				case 25:
					PrimitiveSchema.writeSerialized(getValue(idx, obj), vList);
					break;
				case 26:
					writeList((List<?>)getValue(idx, obj), vList, persister);
					break;
				case 27:
					writeSet((Set<?>)getValue(idx, obj), vList, persister);
					break;
				case 28:
					writeMap((Map<?, ?>)getValue(idx, obj), vList, persister);
					break;
				default: throw new XEPException(String.format("Unknown type: %s", typeCode));
			}
		} catch (Exception e) {
			// The trace is printed here and the same exception is then rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * A null slot is written as a list null. Otherwise the value is written with the list type for
	 * its code: short widens to int, byte widens to short, and char becomes a one-char string that
	 * readPrimitive reads back from its first char.
	 */
	@Override
	void writePrimitive(Object obj, ListWriter vList) {
		Object value = getValue(idx, obj);
		try {
			if(value == null){
				vList.setNull();
				return;
			}
			switch(typeCode)
			{
				case PRIMITIVE_SHORT_TYPE:
					vList.set((int)((Short)value).shortValue()); break;
				case PRIMITIVE_INT_TYPE:
					vList.set(((Integer)value).intValue()); break;
				case PRIMITIVE_LONG_TYPE:
					vList.set(((Long)value).longValue()); break;
				case PRIMITIVE_FLOAT_TYPE:
					vList.set(((Float)value).floatValue()); break;
				case PRIMITIVE_DOUBLE_TYPE:
					vList.set(((Double)value).doubleValue()); break;
				case PRIMITIVE_BOOLEAN_TYPE:
					vList.set(((Boolean)value).booleanValue()); break;
				case PRIMITIVE_BYTE_TYPE:
					vList.set((short)((Byte)value).byteValue()); break;
				case PRIMITIVE_CHAR_TYPE:
					vList.set(((Character)value).toString()); break;
			}
		} catch(Exception e) {
			// Only the message is passed on, so the original exception is not attached to the new
			// one.
			throw new XEPException(e.getMessage());
		}
	}
}
