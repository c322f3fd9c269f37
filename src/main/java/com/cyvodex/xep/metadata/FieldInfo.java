/*
 * Binds one reflected Java field to values in a list-based record format, so objects can be
 * written to and read from ListWriter and ListReader buffers. createFieldInfo or setInfo must run
 * first: they classify the field's declared or generic type into a numeric typeCode, an array
 * depth (arrayDim), a class (clazz) and, for List, Set and Map, child FieldInfo descriptors for
 * the element, key and value types. write and read branch first on arrayDim, then on typeCode, and
 * take primitives through typed reflective accessors so values are never boxed. get and set
 * convert at the boundary: char arrays travel as Strings and @Serialized fields as byte arrays.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.InterfaceResolver;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Serialized;
import com.cyvodex.xep.internal.ObjectInputStream;
import com.cyvodex.xep.internal.ObjectOutputStream;
import com.cyvodex.xep.internal.TypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Classification state such as typeCode, arrayDim, clazz, nestedTypes, schema and origin is
 * inherited; this class adds the reflective Field handle and the per-type read and write logic.
 */
public class FieldInfo extends AbstractFieldInfo {
	/**
	 * Made accessible during setInfo; child descriptors in nestedTypes have it set to null, so
	 * they carry only type information.
	 */
	public Field field;
	public boolean flatten;

	public FieldInfo(String fieldName, AbstractSchema schema, String origin, boolean generated, boolean isIdentity) {
		super(fieldName, schema, origin, generated, isIdentity);
	}

	/**
	 * Passes the raw Class from getType(), so classification always starts in the Class overload;
	 * generic arguments are recovered later from the field's generic type.
	 */
	public static FieldInfo createFieldInfo(EventPersister p, Field f, AbstractSchema schema, String origin, boolean generated, boolean isIdentity) {
		Type type = f.getType();

		if(type == Object.class) { throw new XEPException("java.lang.Object is not a valid XEP type."); }		

		FieldInfo fai = new FieldInfo(f.getName(), schema, origin, generated, isIdentity);
		
		// isPrimitive is derived from typeCode, so classification must finish before the next
		// line.
		fai.setInfo(p, f, type);
		// type codes 0-6 are the primitive types other than char
		fai.isPrimitive = fai.typeCode < PRIMITIVE_CHAR_TYPE;
		return(fai);
	}

	/**
	 * Accepts a plain Class, a generic array type or a parameterized collection type, and recurses
	 * into type arguments using the same Field. Any exception is printed and rethrown unchanged.
	 */
	public final synchronized void setInfo(EventPersister p, Field f, Type type) {
		try{

			field = f;
			field.setAccessible(true);
			if (type instanceof Class<?>)
				setInfo(p, field, (Class<?>)type);
			else {
				// The component type is cast to a Class, which supplies the type code; TypeMap
				// supplies the depth.
				if (type instanceof GenericArrayType) {
					Type t = ((GenericArrayType)type).getGenericComponentType();
					Class<?> cls1 = (Class<?>)t;
					this.arrayDim = TypeMap.getParameterizedArrayDimension(type);
					this.typeCode = computeJavaTypeCode(cls1);
				}
				else {
					// Only List, Set and Map raw types are accepted, and this.schema must be an
					// ArraySchema or a MapSchema to match, or the cast fails.
					ParameterizedType pType = (ParameterizedType)type;
					Class<?> cls = (Class<?>)pType.getRawType();
					Type actualType = pType.getActualTypeArguments()[0];
					if (List.class.isAssignableFrom(cls)) {
						typeCode = 26;
						clazz = cls;
						nestedTypes = new FieldInfo[1];
						// The child shares this field's name and origin but uses the items schema.
						// setInfo temporarily sets the child's field, and the next-but-one line
						// clears it again.
						nestedTypes[0] = new FieldInfo(field.getName(), ((ArraySchema)this.schema).itemsSchema, origin,false, false);
						((FieldInfo)nestedTypes[0]).setInfo(p,field,actualType);
						((FieldInfo)nestedTypes[0]).field = null;
					}
					else if (Set.class.isAssignableFrom(cls)) {
						typeCode = 27;
						clazz = cls;
						nestedTypes = new FieldInfo[1];
						nestedTypes[0] = new FieldInfo(field.getName(), ((ArraySchema)this.schema).itemsSchema, origin,false, false);
						((FieldInfo)nestedTypes[0]).setInfo(p,field,actualType);
						((FieldInfo)nestedTypes[0]).field = null;
					}
					else if (Map.class.isAssignableFrom(cls)) {
						typeCode = 28;
						clazz = cls;
						nestedTypes = new FieldInfo[2];
						nestedTypes[0] = new FieldInfo(field.getName(), ((MapSchema)this.schema).keySchema, origin, false, false);
						((FieldInfo)nestedTypes[0]).setInfo(p,field,actualType);
						((FieldInfo)nestedTypes[0]).field = null;
						// The second type argument is the Map value type. For example, Map<String,
						// List<Integer>> gives child 0 for String and child 1 with typeCode 26 and
						// its own Integer child.
						actualType = pType.getActualTypeArguments()[1];
						nestedTypes[1] = new FieldInfo(field.getName(), ((MapSchema)this.schema).valuesSchema, origin, false, false);
						((FieldInfo)nestedTypes[1]).setInfo(p,field,actualType);
						((FieldInfo)nestedTypes[1]).field = null;
					}
					else
						throw new XEPException(String.format("Unrecognized parameterized type: %s", cls.getName()));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw(e);
		}
	}

	/**
	 * Arrays are unwrapped first: int[][] gives arrayDim 2 and element type int, and every later
	 * check works on the element class.
	 */
	private synchronized void setInfo(EventPersister p, Field f, Class<?> type) {
		field = f;
		field.setAccessible(true);
		if (type.isArray()) {
			arrayDim = TypeMap.getArrayDimension(type);
			type = TypeMap.getArrayType(type);
		}

		// @Serialized takes precedence over every other classification, and clazz stays unset for
		// such fields.
		if (field.isAnnotationPresent(Serialized.class)) {
			typeCode = 25;
			return;
		}

		clazz = type;		
		// The collection checks come before the generic interface branch, so a List field becomes
		// code 26 and is never handed to the interface resolver.
		if (Map.class.isAssignableFrom(type))
			processMapType(p, field);
		else if (List.class.isAssignableFrom(type))
			processListType(p,field);
		else if (Set.class.isAssignableFrom(type))
			processSetType(p,field);
		else if (type.isInterface()) {
			// The resolver returns an element class, not an array class, so the recursion keeps
			// the arrayDim computed above. Without a resolver the field gets code 24.
			if (p.getInterfaceResolver() != null)
				setInfo(p, field, getImplementationType(field, p.getInterfaceResolver()));
			else
				typeCode = 24;
		}
		else {
			typeCode = computeJavaTypeCode(type);
		}		
	}

	/**
	 * Reads the field's declared generic type rather than the class passed in, so a List<String>[]
	 * field yields arrayDim 1 and the element argument String.
	 */
	private void processListType(EventPersister p, Field field) {
		Type c = field.getGenericType();

		if (c instanceof GenericArrayType) {
			arrayDim = TypeMap.getParameterizedArrayDimension(c);
			c = TypeMap.getParameterizedArrayType(c);
		}

		Type[] actualTypeArgs = ((ParameterizedType)c).getActualTypeArguments();

		typeCode = 26;
		nestedTypes = new FieldInfo[1];
		nestedTypes[0] = new FieldInfo(field.getName(), ((ArraySchema)this.schema).itemsSchema, origin,false, false);
		((FieldInfo)nestedTypes[0]).setInfo(p, field, actualTypeArgs[0]);
		((FieldInfo)nestedTypes[0]).field = null;

	}

	/**
	 * Follows the same steps as processListType, but marks the field as a set (code 27).
	 */
	private void processSetType(EventPersister p, Field field) {
		Type c = field.getGenericType();

		if (c instanceof GenericArrayType) {
			arrayDim = TypeMap.getParameterizedArrayDimension(c);
			c = TypeMap.getParameterizedArrayType(c);
		}

		Type[] actualTypeArgs = ((ParameterizedType)c).getActualTypeArguments();

		typeCode = 27;
		nestedTypes = new FieldInfo[1];
		nestedTypes[0] = new FieldInfo(field.getName(), ((ArraySchema)this.schema).itemsSchema, origin,false, false);
		((FieldInfo)nestedTypes[0]).setInfo(p, field, actualTypeArgs[0]);
		((FieldInfo)nestedTypes[0]).field = null;

	}

	/**
	 * Builds two children, key first and value second, from the two type arguments, using the key
	 * and values schemas of the MapSchema.
	 */
	private void processMapType(EventPersister p, Field field) {
		Type c = field.getGenericType();

		if (c instanceof GenericArrayType) {
			arrayDim = TypeMap.getParameterizedArrayDimension(c);
			c = TypeMap.getParameterizedArrayType(c);
		}

		Type[] actualTypeArgs = ((ParameterizedType)c).getActualTypeArguments();

		typeCode = 28;
		nestedTypes = new FieldInfo[2];
		nestedTypes[0] = new FieldInfo(field.getName(), ((MapSchema)this.schema).keySchema, origin,false, false);
		((FieldInfo)nestedTypes[0]).setInfo(p, field, actualTypeArgs[0]);
		((FieldInfo)nestedTypes[0]).field = null;
		nestedTypes[1] = new FieldInfo(field.getName(), ((MapSchema)this.schema).valuesSchema, origin,false, false);
		((FieldInfo)nestedTypes[1]).setInfo(p, field, actualTypeArgs[1]);
		((FieldInfo)nestedTypes[1]).field = null;
	}

	/**
	 * Array fields are stripped to their element class before the resolver is asked, together with
	 * the declaring class and the field name.
	 */
	private Class<?> getImplementationType(Field f, InterfaceResolver interfaceResolver) {

		if(interfaceResolver == null) return(null);

		Class<?> cl = f.getType();

		if (cl.isArray())
			cl = TypeMap.getArrayType(cl);

		return(interfaceResolver.getImplementationClass(f.getDeclaringClass(), f.getName(), cl));
	}

	/**
	 * Returns null for a null owner. Arrays are returned as stored, except char arrays, which
	 * become Strings ({'a','b'} gives "ab").
	 */
	public Object get(Object ob) {

		if (ob == null)
			return null;

		try {
			if (getArrayDim()>0) {
				Object ret = field.get(ob);
				if (typeCode == PRIMITIVE_CHAR_TYPE && ret != null)
					// for char array we return a string
					ret = new String((char[])ret);
				return(ret);
			}

			// Float and double are read through primitive getters and autoboxed. @Serialized
			// fields (code 25) yield bytes.
			switch (typeCode) {
			case PRIMITIVE_FLOAT_TYPE :
				return(getFloat(ob));
			case PRIMITIVE_DOUBLE_TYPE :
				return(getDouble(ob));
			case PRIMITIVE_CHAR_TYPE :
			case CHARACTER_TYPE :
				// return a string
				return Objects.toString(field.get(ob), null);
			case FLOAT_TYPE :
				return((Float)field.get(ob));
			case DOUBLE_TYPE :
				return((Double)field.get(ob));
			case 25 : // serialized
				return(getSerialized(ob));

			default:
				return(field.get(ob));
			}
		}
		catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public String getDeclaringClassName() {
		return field.getDeclaringClass().getName();
	}

	/**
	 * Serializes the field value into an in-memory byte array with the internal object stream. A
	 * null value gives null rather than an empty array.
	 */
	private byte[] getSerialized(Object ob) {
		try {
			Object o = field.get(ob);
			if (o == null)
				return null;
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bs);
			os.reset();
			bs.reset();
			os.writeObject(o);
			return bs.toByteArray();
		}
		catch (Exception ex) {
			throw new XEPException(ex);
		}
	}

	/**
	 * Returns the declared class, including array dimensions, not the unwrapped element class.
	 */
	public Class getType() {
		return field.getType();
	}
	/**
	 * Wraps reflection failures such as IllegalAccessException in XEPException so that callers
	 * need no checked handling.
	 */
	static Object getValue(Field field, Object obj)  {

		try {
			return field.get(obj);
		} catch (Exception ex) {
			throw new XEPException(ex);
		}
	}

	/**
	 * The array test comes first, so a char[] field (element code PRIMITIVE_CHAR_TYPE) is read as
	 * an array and never as a single char.
	 */
	public void read(ListReader vList, EventPersister p, Object obj) {
		Object val = null;
		if (arrayDim > 0) {
			val = readArray(vList, p);
		}
		else if (typeCode <= PRIMITIVE_CHAR_TYPE) {
			// primitives are set directly by readPrimitive
			readPrimitive(vList, obj);
			// readPrimitive has already stored the value through a typed setter, so the boxed
			// field.set below must be skipped.
			return;
		}
		else
			val = readValue(vList, p, obj);

		try {
			field.set(obj,val);
		} catch (Exception ex) {
			throw new XEPException(ex);
		}
	}

	/**
	 * Reverses get: bytes are deserialized for code 25 and null clears the field. Scalar
	 * primitives go through setPrimitive, and a String fills a one-dimensional char array ("ab"
	 * gives {'a','b'}).
	 */
	public void set(Object ob, Object val) {

		try {
			if (typeCode == 25) {
				if (val == null)
					field.set(ob, null);
				else {
					ObjectInputStream os = new ObjectInputStream(new ByteArrayInputStream((byte[])val));
					field.set(ob, os.readObject());
				}
			}
			else if (getArrayDim()==0 && typeCode <= PRIMITIVE_CHAR_TYPE)
				setPrimitive(ob, val);
			else if (getArrayDim()==1  && typeCode == PRIMITIVE_CHAR_TYPE) {
				field.set(ob, ((String)val).toCharArray());
			}
			else
				field.set(ob, val);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/**
	 * Each typed setter turns reflection errors into XEPException. Field.setX applies Java
	 * widening, so setInt also works on a long field.
	 */
	public void setBoolean(Object o, boolean v) {
		try {
			field.setBoolean(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setByte(Object o, byte v) {
		try {
			field.setByte(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setChar(Object o, char v) {
		try {
			field.setChar(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setDouble(Object o, double v) {
		try {
			field.setDouble(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setFloat(Object o, float v) {
		try {
			field.setFloat(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setInt(Object o, int v) {
		try {
			field.setInt(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setLong(Object o, long v) {
		try {
			field.setLong(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	public void setShort(Object o, short v) {
		try {
			field.setShort(o, v);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/**
	 * Unlike the setters, the typed getters do not wrap errors; they declare the reflection
	 * exceptions, and callers such as get catch them.
	 */
	@Override
	public short getShort(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getShort(o));
	}

	@Override
	public int getInt(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getInt(o));
	}

	@Override
	public long getLong(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getLong(o));
	}

	@Override
	public float getFloat(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getFloat(o));
	}

	@Override
	public double getDouble(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getDouble(o));
	}

	@Override
	public byte getByte(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getByte(o));
	}

	@Override
	public boolean getBoolean(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getBoolean(o));
	}

	@Override
	public char getChar(Object o) throws IllegalArgumentException, IllegalAccessException {
		return(field.getChar(o));
	}

	/**
	 * Each case reads the next value from the list in the wire form for that type.
	 */
	void readPrimitive(ListReader vList, Object obj) {

		try {
			switch (typeCode) {
			case PRIMITIVE_SHORT_TYPE :
				field.setShort(obj, vList.getShort());
				break;
			case PRIMITIVE_INT_TYPE :
				field.setInt(obj, vList.getInt());
				break;
			case PRIMITIVE_LONG_TYPE :
				field.setLong(obj, vList.getLong());
				break;
			case PRIMITIVE_FLOAT_TYPE :
				field.setFloat(obj, vList.getFloat());
				break;
			case PRIMITIVE_DOUBLE_TYPE :
				field.setDouble(obj, vList.getDouble());
				break;
			case PRIMITIVE_BOOLEAN_TYPE :
				// Booleans are read as a short, and any nonzero value means true.
				field.setBoolean(obj, vList.getShort() != 0);
				break;
			case PRIMITIVE_BYTE_TYPE :
				field.setByte(obj, vList.getByte());
				break;
			case PRIMITIVE_CHAR_TYPE : {
				String str = vList.getString();
				char ch;
				if (str.length() == 0)
					ch = '\0'; // an empty string stands for the NUL char
				else
					ch = str.charAt(0);
				field.setChar(obj, ch);
			}
			break;
			}
		}
		catch (Exception ex) {
			throw new XEPException(ex);
		}
	}

	/**
	 * char arrays arrive as one String. All other types arrive as a byte blob that is parsed by a
	 * nested ListReader, and a null blob gives a null array.
	 */
	Object read1DimArray(ListReader vList, EventPersister p) {
		Object array = null;

		try {
			if (typeCode == PRIMITIVE_CHAR_TYPE) {
				String str = vList.getString();
				if(str == null) { return(null); }
				array = str.toCharArray();
				return array;
			}

			byte []bValues = vList.getBytesXEP();
			if (bValues == null) return(null);

			// Byte arrays need no parsing: the blob itself is the array.
			if (typeCode == PRIMITIVE_BYTE_TYPE) { return(bValues); }

			ListReader tList = new ListReader(bValues, bValues.length, null);
			// Any type code not listed leaves array null, so the method returns null.
			switch (typeCode) {
			case PRIMITIVE_SHORT_TYPE :
				array = tList.getShortArray();
				break;
			case PRIMITIVE_INT_TYPE :
				array = tList.getIntArray();
				break;
			case PRIMITIVE_LONG_TYPE :
				array = tList.getLongArray();
				break;
			case PRIMITIVE_FLOAT_TYPE :
				array = tList.getFloatArray();
				break;
			case PRIMITIVE_DOUBLE_TYPE :
				array = tList.getDoubleArray();
				break;
			case PRIMITIVE_BOOLEAN_TYPE :
				array = tList.getBooleanArray();
				break;
			case STRING_TYPE :
				array = tList.getStringArray();
				break;
			case SHORT_TYPE :
				array = tList.getShortWArray();
				break;
			case INTEGER_TYPE :
				array = tList.getIntWArray();
				break;
			case LONG_TYPE :
				array = tList.getLongWArray();
				break;
			case FLOAT_TYPE :
				array = tList.getFloatWArray();
				break;
			case DOUBLE_TYPE :
				array = tList.getDoubleWArray();
				break;
			case BOOLEAN_TYPE :
				array = tList.getBooleanWArray();
				break;
			case BYTE_TYPE : {
				byte[] t = tList.getByteWArray();
				// The unboxed bytes are copied one at a time into a Byte[] because the field's
				// array type is the wrapper.
				Byte[] retArr = new Byte[t.length];
				int i = 0;
				for (byte b : t)
					retArr[i++] = b;
				array = retArr;
				break;
			}
			case CHARACTER_TYPE :
				array = tList.getCharWArray();
				break;
			case DATE_TYPE :
				array = tList.getDateArray();
				break;
			case TIME_TYPE :
				array = tList.getTimeArray();
				break;
			case TIMESTAMP_TYPE :
				array = tList.getTimestampArray();
				break;
			case JAVA_UTIL_DATE_TYPE :
				array = tList.getUtilDateArray();
				break;
			case BIG_DECIMAL_TYPE :
				array = tList.getBigDecimalArray();
				break;
			// Enum constants are stored by name. Null entries stay null, and an unknown name makes
			// Enum.valueOf throw, which is wrapped below.
			case 22 : // enum
				String[] sArr = tList.getStringArray();
				@SuppressWarnings("unchecked")
				Class<? extends Enum> enclass = (Class<? extends Enum>) TypeMap.getArrayType(field.getType());

				// Converting string array to particular enum array type
				int len = sArr.length;
				array = Array.newInstance(enclass, len);
				for (int i = 0; i < len; i++) {
					if (sArr[i] == null) {
						Array.set(array, i, null);
						continue;
					}
					Enum e = Enum.valueOf(enclass,sArr[i]);
					Array.set(array, i, e);
				}
				break;
			// Each element of an object array is decoded by the items schema, and the element
			// count comes from the nested list.
			case 23 : // object
				Class<?> oarCl = TypeMap.getArrayType(field.getType());
				int oarLen = tList.count();
				array = Array.newInstance(oarCl, oarLen);
				AbstractSchema as = ((ArraySchema)this.schema).itemsSchema;
				for (int i = 0; i < oarLen; i++) {
					Array.set(array,i,as.read(tList,p));
				}
				break;
			// Each element is itself a list read from the nested reader, so the element count
			// equals the number of encoded lists.
			case 26 : // list
				Class<?> larCl = TypeMap.getArrayType(field.getType());
				if (larCl == List.class)// otherwise Array.set throws an exception
					larCl = ArrayList.class;
				int larLen = tList.count();
				array = Array.newInstance(larCl, larLen);
				for (int i = 0; i < larLen; i++) {
					Array.set(array,i,readList(tList, p));
				}
				break;
			case 27 : // set
				Class<?> sarCl = TypeMap.getArrayType(field.getType());
				if (sarCl == Set.class)// otherwise Array.set throws an exception
					sarCl = HashSet.class;
				int sarLen = tList.count();
				array = Array.newInstance(sarCl, sarLen);
				for (int i = 0; i < sarLen; i++) {
					Array.set(array,i,readSet(tList, p));
				}
				break;
			case 28 : // map
				Class<?> marCl = TypeMap.getArrayType(field.getType());
				if (marCl == Map.class)// otherwise Array.set throws an exception
					marCl = HashMap.class;
				int marLen = tList.count();
				array = Array.newInstance(marCl, marLen);
				for (int i = 0; i < marLen; i++) {
					Array.set(array,i,readMap(tList, p));
				}
				break;
			}

		} catch (Exception e) {
			throw new XEPException(e);
		}


		return array;

	}

	/**
	 * The rows come from one inner list. A null inner list, or a count of zero, returns null.
	 */
	Object read2DimArray(ListReader vList, EventPersister p) {


		ListReader tempList = null;
		try {
			tempList = vList.getInnerList();
		} catch (SQLException e1) {
			throw new XEPException(e1);
		}
		if (tempList == null)
			return null;
		int count = tempList.count();
		Object arr = null;
		for (int i = 0; i < count; i++) {
			Object a = read1DimArray(tempList, p);
			// The outer array is sized from the first row: rows of length 3 and then 5 create
			// [2][3], and Array.set then replaces row 1 with the length-5 array. A null first row
			// gives a second dimension of 0.
			if (arr == null)
				arr = Array.newInstance(TypeMap.getArrayType(field.getType()),
						count, a == null ? 0 : Array.getLength(a));

			Array.set(arr, i, a);

		}

		return arr;

	}

	/**
	 * Mirrors read: arrays first, then primitives without boxing, then boxed values by type-code
	 * range.
	 */
	public void write(Object obj, ListWriter vList, EventPersister p) {
		if (arrayDim > 0)
			writeArray(getValue(field, obj), vList, p);
		else if (typeCode <= PRIMITIVE_CHAR_TYPE) // primitive types
			writePrimitive(obj, vList);
		else {
			Object val = getValue(field, obj);
			// Codes 7 to 22 (boxed numbers, strings, dates and enums) share one boxed writer.
			if (typeCode <= 22) // boxed, string, date and enum types
				writePrimitiveBoxed(val, vList);
			else if(typeCode == 23) {

				try {
					schema.write(val,vList,p); }
				catch (XEPException pe) {
					// A failed reference store is rethrown with the field name and declaring class
					// added. Any other XEPException passes through unchanged.
					if(pe.getMessage().contains("Unable to store reference: class ")) {
						String msg = String.format("%s referenced by field \"%s\" of class \"%s\" does not have a valid user assigned ID", pe.getMessage(), field.getName(), field.getDeclaringClass().getName());
						throw(new XEPException(msg));
					}
					else throw(pe);
				}
			}
			else if(typeCode == 26)
				writeList((List)val,vList,p);
			else if(typeCode == 27)
				writeSet((Set)val,vList,p);
			else if(typeCode == 28)
				writeMap((Map)val,vList,p);
			else if(typeCode == 25)
				PrimitiveSchema.writeSerialized(val, vList);
			else
				throw new XEPException(String.format("Unknown type: %s",typeCode));
		}

	}

	/**
	 * Writes one primitive using the list's typed setters. A type code not listed writes nothing.
	 */
	void writePrimitive(Object obj, ListWriter vList) {
		try {
			switch (typeCode) {
			case PRIMITIVE_SHORT_TYPE :
				vList.set(field.getShort(obj));
				break;
			case PRIMITIVE_INT_TYPE :
				vList.set(field.getInt(obj));
				break;
			case PRIMITIVE_LONG_TYPE :
				vList.set(field.getLong(obj));
				break;
			case PRIMITIVE_FLOAT_TYPE :
				// float is widened to double before it is written.
				vList.set(field.getDouble(obj));
				break;
			case PRIMITIVE_DOUBLE_TYPE :
				vList.set(field.getDouble(obj));
				break;
			case PRIMITIVE_BOOLEAN_TYPE :
				vList.set(field.getBoolean(obj));
				break;
			case PRIMITIVE_BYTE_TYPE :
				// byte is widened to short before it is written.
				vList.set((short)field.getByte(obj));
				break;
			case PRIMITIVE_CHAR_TYPE :
				// char is written as a one-character String, which readPrimitive turns back into
				// its first character.
				vList.set(Character.toString(field.getChar(obj)));
				break;
			}
		}
		catch (Exception ex) {
			throw new XEPException(ex);
		}
	}

}
