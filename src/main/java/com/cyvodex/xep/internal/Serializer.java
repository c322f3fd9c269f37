/*
 * Turns a Java event object into the ListWriter value list that the persister stores, walking the
 * object's ClassInfo field table and dispatching each field by its numeric type code. writeObject
 * is the entry point. For a non-flat class it first recurses up the superclass chain, and
 * writeObjectSuperClass and writeSubclass store each superclass slice in that class's own global.
 * Arrays, lists, sets and maps become nested lists built in temporary writers borrowed from the
 * persister and returned to it. Non-embedded references are stored separately under their ID keys
 * and replaced by a key string, while Serializable values go through one shared object stream held
 * under a lock.
 */
package com.cyvodex.xep.internal;

import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.Event;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for serializing Java event objects into a list of values for storage in the global database.
 */
public final class Serializer {

	// used to write out serialized objects
	private static ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	/**
	 * Shared by every caller; appendSerialized synchronizes on byteOutputStream before touching
	 * either stream, so every use of the pair must go through that lock.
	 */
	private static ObjectOutputStream objectOutputStream;
	static {
		// The object stream is wrapped around the shared byte buffer once, at class load; if
		// construction throws, the exception is caught and objectOutputStream stays null.
		try {
			objectOutputStream = new ObjectOutputStream(byteOutputStream);
		} catch (Exception e) {
		}
	}
	/**
	 * Pairs the filled writer with the flag from writeObject so that the two-argument overload can
	 * return both; the writer inside is not returned to the persister's pool by this class.
	 */
	public static class WriteObjectResult {
		public ListWriter vList;
		public boolean hasBeenStored;
		public WriteObjectResult(ListWriter vList, boolean hasBeenStored) {
			this.vList = vList;
			this.hasBeenStored = hasBeenStored;
		}
	}
	/**
	 * Writes the data from {@code object} into a ListWriter obtained from the persister.
	 * 
	 * @param object
	 *            Object to be serialized
	 * @param classInfo
	 *            ClassInfo object of the Java class type
	 * @return
	 *            the ListWriter filled with serialized entries from {@code object}
	 *            and whether superclass data has already been stored
	 */
	public static WriteObjectResult writeObject(Object object,
			ClassInfo classInfo) {
		// A fresh writer from the persister; it is not recycled in this method but handed back
		// inside the result.
		ListWriter vList = classInfo.persister.getListWriter();
		boolean hasBeenStored = writeObject(object,classInfo,vList);
		return new WriteObjectResult(vList,hasBeenStored);
	}
	
	public static boolean writeObject(Object object,
			ClassInfo classInfo, ListWriter vList) {
		// A null inheritance path and no flattened storage, so ID key fields are skipped.
		return writeObject(object, classInfo, vList, null, false);
	}

	public static boolean writeObject(Object object,
			ClassInfo classInfo, ListWriter vList, String inheritancePath) {
		return writeObject(object, classInfo, vList, inheritancePath, false);
	}

	/**
	 * Writes the data from {@code object} starting with the superclass
	 * fields down into the specified list.
	 * 
	 * @param object
	 *            Object to be serialized
	 * @param classInfo
	 *            ClassInfo object of the Java class type
	 * @param vList
	 *            The ListWriter that will store the serialized data
	 * @param inheritancePath
	 *            String that contains information about the inheritance
	 *            structure above the class {@code object} being serialized. The
	 *            value of this parameter can be null if there is no persistable
	 *            superclass.
	 * @return indicates whether the superclass data has already been stored
	 */
	public static boolean writeObject(Object object,
			ClassInfo classInfo, ListWriter vList, String inheritancePath,
			boolean flattenedStorage) {
		// Stays false unless a superclass slice was written and stored separately, which tells the
		// caller that the writer holds only this class's own fields.
		boolean hasBeenStored = false;
		if (!classInfo.flat) {
			// need to call the superclass 
			Class<?> superClass = classInfo.clazz.getSuperclass();
			// A class directly under Object is the top of the chain; any other class has a
			// superclass slice written first, recursing through writeObjectSuperClass until the
			// top is reached.
			if (superClass != Object.class) {
				// With a non-null path, the class's own recorded inheritancePath is forwarded
				// instead of the argument; with null, null is forwarded.
				if (inheritancePath != null) {
					Serializer.writeObjectSuperClass(object, classInfo, classInfo.persister.getClassInfo(superClass), classInfo.inheritancePath);
				}
				else {
					Serializer.writeObjectSuperClass(object, classInfo, classInfo.persister.getClassInfo(superClass), inheritancePath);
				}
				hasBeenStored = true;
				// The superclass data already went to its own global, so the writer is cleared
				// before this class's fields are appended.
				vList.clearList();
			}
			else {
				try {
					// Only the topmost class writes this marker, and it takes the path of the
					// object's runtime class rather than of classInfo; for Cat extends Animal, the
					// Animal slice starts with Cat's path.
					vList.set(classInfo.persister.getClassInfo(object.getClass()).inheritancePath);
				}
				catch (SQLException e) {
					throw new XEPException(e.getMessage());
				}
			}
		}
		// A class with no field table writes nothing beyond the superclass handling above.
		if (classInfo.fieldInfo == null) return hasBeenStored;
		// The supplied vList is appended to sequentially item by item.
		final int len = classInfo.fieldInfo.length;
		for (int i = 0; i < len; i++) { // For all fields of class
			FieldInfo fieldInfo = classInfo.fieldInfo[i];
			// ID key fields are normally left out because the ID values form the storage
			// subscript; they are kept only for flattened storage of a class that has ID keys, as
			// when a flat or embedded reference is written inline.
			if (fieldInfo.isIdKey && !(flattenedStorage && classInfo.HasIdKeys())) continue;
			// The array test comes first because arrayDim decides the shape and code then names
			// the element type; code 24, or any code above 28, ends in the unknown-type exception.
			if (fieldInfo.arrayDim > 0)
				appendArray(vList, fieldInfo.field, object, fieldInfo);
			else if (fieldInfo.code <= 7) // primitives
				appendPrimitive(vList, fieldInfo.code, fieldInfo.field, object);
			else if (fieldInfo.code <= 22) // primitive wrappers, strings and enums
				appendWrapper(vList, fieldInfo.code, getValue(fieldInfo.field, object));
			else if (fieldInfo.code == 23) // references 
				appendObjectType(vList, fieldInfo.field, object,
						fieldInfo);
			else if (fieldInfo.code == 26) // List
				appendList(vList, (List<?>)getValue(fieldInfo.field,object), fieldInfo);
			else if (fieldInfo.code == 27) // Set
				appendSet(vList, (Set<?>)getValue(fieldInfo.field,object), fieldInfo);
			else if (fieldInfo.code == 28) // Map
				appendMap(vList, (Map<?,?>)getValue(fieldInfo.field,object), fieldInfo);
			else if (fieldInfo.code == 25) // Serializable
				appendSerialized(vList, getValue(fieldInfo.field,object));
			else throw new XEPException("Unknown type: " + fieldInfo.code);
		}
		return hasBeenStored;
	}

	/**
	 * Writes the superclass part of {@code object} into its own list and
	 * stores it in the superclass global under the object's ID values.
	 * 
	 * @param object
	 *            Object to be serialized
	 * @param subClassInfo
	 *            ClassInfo object of the subclass
	 * @param superClassInfo
	 *            ClassInfo object of the superclass
	 * @param inheritancePath
	 *            String that contains information about the inheritance
	 *            structure above the class {@code object} being serialized. The
	 *            value of this parameter can be {@code null} if there is no
	 *            persistable superclass.
	 */
	private static void writeObjectSuperClass(Object object, ClassInfo subClassInfo, ClassInfo superClassInfo,
			String inheritancePath) {
		// A separate writer keeps the superclass slice apart from the subclass writer; it is
		// recycled only after its data has been stored.
		ListWriter vList = subClassInfo.persister.getListWriter();
		// subclass is not flat
		if (!subClassInfo.flat) {
			writeObject(object, superClassInfo, vList, inheritancePath);
		}
		else {
			writeObject(object, superClassInfo, vList);
		}
		Object[] idValues = null;
		// The key comes from the superclass's ID key definition read from the same object, so each
		// level of the chain is stored under matching ID values.
		if (superClassInfo.idKeys != null)
			idValues = Event.getIdValues(object, superClassInfo, true);
		byte[] data = vList.getData();
		writeSubclass(superClassInfo, data, idValues);
		subClassInfo.persister.recycleListWriter(vList);
	}

	/**
	 * writes primitive value into the {@code vList} 
	 */
	private static void appendPrimitive(ListWriter vList, int code,
			Field field, Object obj) {
		try {
			// Codes 0 to 7 are short, int, long, float, double, boolean, byte and char. Code 3
			// reads through getDouble, so a float is widened; a byte is widened to short, and a
			// char becomes a one-character string, so 'x' is written as "x".
			if (code == 1)
				vList.set(field.getInt(obj));
			else if (code == 2)
				vList.set(field.getLong(obj));
			else if (code == 4)
				vList.set(field.getDouble(obj));
			else if (code == 0)
				vList.set(field.getShort(obj));
			else if (code == 3)
				vList.set(field.getDouble(obj));
			else if (code == 5)
				vList.set(field.getBoolean(obj));
			else if (code == 6)
				vList.set((short) (field.getByte(obj)));
			else if (code == 7)
				vList.set(Character.toString(field.getChar(obj)));
		} catch (IllegalAccessException ex) {
			// Both branches wrap the cause in XEPException, so callers see a single unchecked
			// type.
			throw new XEPException(ex);
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/**
	 * writes primitive wrapper value into the {@code vList} 
	 */
	private static void appendWrapper(ListWriter vList, int code,
			Object object) {
		try {
			// Strings are handled before the null check, so a null String goes to set(String) and
			// not to setNull.
			if (code == 8) {
				vList.set((String) object); // Strings need no conversion
				return;
			}
			// Every other wrapper code writes an explicit null entry for a null value.
			if (object == null) {
				vList.setNull();
				return;
			}
			// Short widens to int, Byte to short, Character and BigDecimal are written as text and
			// enums by name(), so reading them back needs the same code to rebuild the type; sql
			// Date and Time use setH, while Timestamp and util Date use set.
			if (code == 10) {
				vList.set(((Integer) object).intValue());
			} else if (code == 11)
				vList.set(((Long) object).longValue());
			else if (code == 13)
				vList.set(((Double) object).doubleValue());
			else if (code == 12)
				vList.set(((Float) object).floatValue());
			else if (code == 9)
				vList.set((int) ((Short) object).shortValue());
			else if (code == 17)
				vList.setH(((java.sql.Date) object));
			else if (code == 18)
				vList.setH((java.sql.Time) object);
			else if (code == 19)
				vList.set((java.sql.Timestamp) object);
			else if (code == 20)
				vList.set((java.util.Date) object);
			else if (code == 21)
				vList.set(((BigDecimal) object).toString());
			else if (code == 22)
				vList.set(((Enum<?>) object).name());
			else if (code == 14)
				vList.set(((Boolean) object).booleanValue());
			else if (code == 15)
				vList.set((short) (((Byte) object).byteValue()));
			else if (code == 16) {
				vList.set(((Character) object).toString());
			}
		} catch (SQLException e) {
			throw new XEPException(e.getMessage());
		}
	}

	/**
	 * writes array matching the field {@code f} into the {@code vList} 
	 */
	private static void appendArray(ListWriter vList, Field f,
			Object object, FieldInfo fieldInfo) {
		Object obj;
		// A null Field means object already is the array, which is how collection elements and map
		// entries reach this method through appendObjectOrWrapper.
		if (f != null) {
			obj = getValue(f, object);
		}
		else {
			obj = object;
		}
		if (obj == null) {
			vList.setNull();
			return;
		}
		// Arrays of Serializable elements are written as one serialized blob whatever their
		// dimension.
		if (fieldInfo.code == 25) // serialized
			appendSerialized(vList,obj);
		else if (fieldInfo.arrayDim == 1)
			append1DimArray(vList, fieldInfo, obj);
		else if (fieldInfo.arrayDim == 2)
			append2DimArray(vList, fieldInfo, obj);
		else if (fieldInfo.arrayDim == 3)
			append3DimArray(vList, fieldInfo, obj);
		else if (fieldInfo.arrayDim == 4)
			append4DimArray(vList, fieldInfo, obj);
		else if (fieldInfo.arrayDim == 5)
			append5DimArray(vList, fieldInfo, obj);
		else
			throw new XEPException("Only up to five dimensional arrays supported.");
	}

	/**
	 * appends a one-dimensional array of primitives or objects into {@code vList}
	 */
	private static void append1DimArray(ListWriter vList,
			FieldInfo fieldInfo, Object array) {
		int code = fieldInfo.code;
		try {
			// Element types with a typed array setter are written in one call; a char array
			// becomes a single string, so {'a','b'} is written as "ab".
			if (code == 6)
				vList.set((byte[]) array);
			else if (code == 7)
				vList.set(new String((char[]) array));
			else if (code == 8)
				vList.set((String[]) array);
			else if (code == 1)
				vList.set((int[]) array);
			else if (code == 10)
				vList.set((Integer[]) array);
			else if (code == 2)
				vList.set((long[]) array);
			else if (code == 11)
				vList.set((Long[]) array);
			else if (code == 4)
				vList.set((double[]) array);
			else if (code == 13)
				vList.set((Double[]) array);
			else if (code == 0)
				vList.set((short[]) array);
			else if (code == 9)
				vList.set((Short[]) array);
			else if (code == 3)
				vList.set((float[]) array);
			else if (code == 12)
				vList.set((Float[]) array);
			else if (code == 5)
				vList.set((boolean[]) array);
			else if (code == 17)
				vList.set((java.sql.Date[]) array);
			else if (code == 18)
				vList.set((java.sql.Time[]) array);
			else if (code == 19)
				vList.set((java.sql.Timestamp[]) array);
			else if (code == 20)
				vList.set((java.util.Date[]) array);
			else if (code == 14)
				vList.set((Boolean[]) array);
			else if (code == 21)
				vList.set((BigDecimal[]) array);
			else if (code == 15)
				vList.set((Byte[]) array);
			else if (code == 16)
				vList.set((Character[]) array);
			else {
				// Element types without a typed setter are written one by one into a borrowed
				// writer, which is appended to vList as a single nested list and then recycled.
				ListWriter tlist = fieldInfo.persister.getListWriter();
				final int len = Array.getLength(array);
				if (code == 23) {
					// appendObjectType writes setNull for a null element itself, so no check is
					// needed here.
					for (int i = 0; i < len; i++)
						appendObjectType(tlist, null, ((Object[]) array)[i], 
								fieldInfo);
					vList.set(tlist);
					fieldInfo.persister.recycleListWriter(tlist);
				}
				else if (code == 22) {
					for (int i = 0; i < len; i++) {
						Enum<?> enumElement = ((Enum<?>[]) array)[i];
						if (enumElement == null) tlist.setNull();
						else tlist.set(enumElement.name());
					}
					vList.set(tlist);
					fieldInfo.persister.recycleListWriter(tlist);
				}
				else if (code == 28) {
					// Each non-null map becomes its own nested list of key/value pairs inside
					// tlist.
					for (int i = 0; i < len; i++) {
						Object object = ((Object[]) array)[i];
						if (object == null) tlist.setNull();
						else
							appendMap(tlist, (Map<?,?>) object, fieldInfo);
					}
					vList.set(tlist);
					fieldInfo.persister.recycleListWriter(tlist);
				}
				else if (code == 26) {
					for (int i = 0; i < len; i++) {
						Object object = ((Object[]) array)[i];
						if (object == null) tlist.setNull();
						else
							appendList(tlist, (List<?>) ((Object[]) array)[i], fieldInfo);
					}
					vList.set(tlist);
					fieldInfo.persister.recycleListWriter(tlist);
				}
				else if (code == 27) {
					for (int i = 0; i < len; i++) {
						Object object = ((Object[]) array)[i];
						if (object == null) tlist.setNull();
						else
							appendSet(tlist, (Set<?>) ((Object[]) array)[i], fieldInfo);
					}
					vList.set(tlist);
					fieldInfo.persister.recycleListWriter(tlist);
				}
				else throw new XEPException("Unknown type: " + code);
			}
		} catch (SQLException ex) {
			throw new XEPException("Set Array " + ex.getMessage());
		}
	}

	private static void append2DimArray(ListWriter vList,
			FieldInfo fieldInfo, Object array) {
		// Each row goes to append1DimArray, which appends it as one entry, so a 2x3 int array
		// becomes two three-int entries nested once more in vList.
		ListWriter tempList = fieldInfo.persister.getListWriter();
		final int len = Array.getLength(array);
		for (int i = 0; i < len; i++)
			append1DimArray(tempList, fieldInfo, 
					Array.get(array, i));
		vList.set(tempList);
		fieldInfo.persister.recycleListWriter(tempList);
	}

	private static void append3DimArray(ListWriter vList,
			FieldInfo fieldInfo, Object array) {
		final int len1 = Array.getLength(array);
		final EventPersister persister = fieldInfo.persister;
		// One borrowed writer is used per nesting level above the innermost; append1DimArray
		// appends the innermost rows itself.
		ListWriter tempList1 = persister.getListWriter();
		ListWriter tempList2 = persister.getListWriter();
		for (int i = 0; i < len1; i++) {
			// Clearing before each outer element makes tempList2 hold only that slice when it is
			// appended to tempList1; the 4- and 5-dimension versions reuse their writers at each
			// level the same way.
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			final int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j++)
				append1DimArray(tempList2, fieldInfo,Array.get(jArray, j));
			tempList1.set(tempList2);
		}
		// Inner writers are recycled first; tempList1 is recycled only after its contents have
		// been set into vList.
		persister.recycleListWriter(tempList2);
		vList.set(tempList1);
		persister.recycleListWriter(tempList1);
	}

	private static void append4DimArray(ListWriter vList,
			FieldInfo fieldInfo, Object array) {
		final int len1 = Array.getLength(array);
		ListWriter tempList1 = fieldInfo.persister.getListWriter();
		ListWriter tempList2 = fieldInfo.persister.getListWriter();
		ListWriter tempList3 = fieldInfo.persister.getListWriter();
		for (int i = 0; i < len1; i++) {
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			final int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j++) {
				tempList3.clearList();
				Object kArray = Array.get(jArray, j);
				final int len3 = Array.getLength(kArray);
				for (int k = 0; k < len3; k++)
					append1DimArray(tempList3, fieldInfo,Array.get(kArray, k));
				tempList2.set(tempList3);
			}
			tempList1.set(tempList2);
		}
		fieldInfo.persister.recycleListWriter(tempList2);
		fieldInfo.persister.recycleListWriter(tempList3);
		vList.set(tempList1);
		fieldInfo.persister.recycleListWriter(tempList1);
	}

	private static void append5DimArray(ListWriter vList,
			FieldInfo fieldInfo, Object array) {
		EventPersister persister = fieldInfo.persister;
		final int len1 = Array.getLength(array);
		ListWriter tempList1 = persister.getListWriter();
		ListWriter tempList2 = persister.getListWriter();
		ListWriter tempList3 = persister.getListWriter();
		ListWriter tempList4 = persister.getListWriter();
		for (int i = 0; i < len1; i++) {
			tempList2.clearList();
			Object jArray = Array.get(array, i);
			final int len2 = Array.getLength(jArray);
			for (int j = 0; j < len2; j++) {
				tempList3.clearList();
				Object kArray = Array.get(jArray, j);
				final int len3 = Array.getLength(kArray);
				for (int k = 0; k < len3; k++) {
					tempList4.clearList();
					Object lArray = Array.get(kArray, k);
					final int len4 = Array.getLength(lArray);
					for (int l = 0; l < len4; l++) {
						append1DimArray(tempList4, fieldInfo,Array.get(lArray, l));
					}
					tempList3.set(tempList4);
				}
				tempList2.set(tempList3);
			}
			tempList1.set(tempList2);
		}
		persister.recycleListWriter(tempList2);
		persister.recycleListWriter(tempList3);
		persister.recycleListWriter(tempList4);
		vList.set(tempList1);
		persister.recycleListWriter(tempList1);
	}

	/**
	 * writes serialized object into {@code vList} 
	 */
	private static void appendSerialized(ListWriter vList, Object object) {
		// A null value is written as a null entry instead of being serialized.
		if (object == null) {vList.setNull(); return;}
		try {
			// The lock keeps concurrent callers from interleaving resets and writes on the shared
			// streams. Resetting the object stream drops its table of already-written objects, so
			// each call writes the object in full, and clearing the byte buffer afterwards
			// discards earlier output before toByteArray.
			synchronized(byteOutputStream) {objectOutputStream.reset();
			byteOutputStream.reset();
			objectOutputStream.writeObject(object);
			
			try {vList.set(byteOutputStream.toByteArray());}
			catch (SQLException e) {		
				throw new XEPException(e.getMessage());
			}}
		} catch (IOException ex) {
			throw new XEPException(ex);
		}
	}

	/**
	 * writes list object into {@code vList} 
	 */
	private static void appendList(ListWriter vList, List<?> list,
			FieldInfo fieldInfo) {
		// A null list becomes a null entry, and an empty list becomes an empty nested list.
		if (list == null) {vList.setNull(); return;}
		ListWriter tempList = fieldInfo.persister.getListWriter();
		// types[0] describes every item; because each item goes through appendObjectOrWrapper,
		// items may themselves be arrays, collections or references.
		for (Object item : list)
			appendObjectOrWrapper(tempList,
					fieldInfo.types[0].code, item, fieldInfo.types[0]);
		vList.set(tempList);
		fieldInfo.persister.recycleListWriter(tempList);
	}

	/**
	 * writes set object into {@code vList} 
	 */
	private static void appendSet(ListWriter vList, Set<?> set,
			FieldInfo fieldInfo) {
		if (set == null) {vList.setNull(); return;}
		ListWriter tempList = fieldInfo.persister.getListWriter();
		// Items are written in the set's own iteration order.
		for (Object item : set)
			appendObjectOrWrapper(tempList, 
					fieldInfo.types[0].code,item, 
					fieldInfo.types[0]);
		vList.set(tempList);
		fieldInfo.persister.recycleListWriter(tempList);
	}

	/**
	 * writes map object into {@code vList} 
	 */
	private static void appendMap(ListWriter tempList, Map<?, ?> map,
			FieldInfo fieldInfo) {
		// Each entry becomes a two-item list, key then value, and all pairs are gathered in
		// tList2; {a=1, b=2} is written as [[a,1],[b,2]] in the map's key order.
		if (map == null) {tempList.setNull(); return;}
		ListWriter tList1 = fieldInfo.persister.getListWriter();
		ListWriter tList2 = fieldInfo.persister.getListWriter();
		for (Object element : map.keySet()) {
			int code =  fieldInfo.types[0].code;
			FieldInfo fInfo = fieldInfo.types[0];
			// types[0] describes the keys and types[1] the values.
			appendObjectOrWrapper(tList1, code, element, fInfo);
			code =  fieldInfo.types[1].code;
			fInfo = fieldInfo.types[1];
			appendObjectOrWrapper(tList1,
					code,map.get(element), fInfo);
			tList2.set(tList1);
			// tList1 is cleared after each pair so that the next pair starts empty.
			tList1.clearList();
		}
		tempList.set(tList2);
		fieldInfo.persister.recycleListWriter(tList1);
		fieldInfo.persister.recycleListWriter(tList2);
	}

	private static void appendObjectOrWrapper(ListWriter tempList,
			int code, Object value, FieldInfo fInfo) {
		// arrayDim is tested first, as in writeObject; the value is passed as the array itself
		// with a null Field.
		if (fInfo.arrayDim > 0) {
			appendArray(tempList, null, value, fInfo);
		}
		else if (code <= 22)
			appendWrapper(tempList, code, value);
		else if (code == 28)
			appendMap(tempList, (Map<?, ?>)value, fInfo);
		else if (code == 26)
			appendList(tempList, (List<?>)(value), fInfo);
		else if (code == 27)
			appendSet(tempList, (Set<?>)(value), fInfo);
		else
			appendObjectType(tempList, null, value, fInfo);
	}

	/**
	 * Writes a referenced object. Flat or embedded objects are written
	 * inline into {@code vList}; otherwise the object is stored under its
	 * ID key (if not already stored) and a reference to it is written.
	 */
	private static void appendObjectType(ListWriter vList, Field f,
			Object obj, FieldInfo fieldInfo) {
		final EventPersister persister = fieldInfo.persister;
		Object tObject;
		// With a null Field, obj is the referenced object itself, as when this is called for array
		// or collection elements.
		if (f == null) {
			tObject = obj;
		} else {
			tObject = getValue(f, obj);
		}
		if (tObject == null) {
			vList.setNull();
			return;
		}
		Class<?> tClass = tObject.getClass();
		ListWriter tList = persister.getListWriter();
		// ClassInfo comes from the runtime class, so a subclass instance held in a field declared
		// with its superclass is written with the subclass layout.
		ClassInfo classInfo = persister.getClassInfo(tClass);

		// Flat classes and embedded fields are written inline as one nested list, with
		// flattenedStorage set so that ID key fields are included.
		if (classInfo.flat || fieldInfo.embedded) {
			// flattened or embedded references stored in delimited list 
			Serializer.writeObject(tObject, classInfo, tList, null, true);
			vList.set(tList);
		}
		else {
			Object[] idValues = null;
			if (classInfo.idKeys != null)
				idValues = Event.getIdValues(tObject, classInfo, true);
			// A stored reference needs ID values to form its key, so a class without user-defined
			// ID keys cannot be referenced this way.
			if (idValues == null) 
				throw new XEPException("Unable to store reference: class "
						+ classInfo.clazz.getName()
						+ (f != null
								? " referenced by field \"" + f.getName()
										+ "\" of class \""
										+ f.getDeclaringClass().getName() + "\""
								: "")
						+ " does not have a user defined ID Key.");
			// An object already present under its ID is not written again; the reference points at
			// the stored copy.
			if (!persister.exists(classInfo, idValues)) {
				Serializer.writeObject(tObject, classInfo, tList);
				// A class with a persistable superclass goes through writeSubclass, which adds the
				// class name as an extra subscript; a class directly under Object is stored under
				// its plain ID string.
				if (classInfo.clazz.getSuperclass() != Object.class)
					Serializer.writeSubclass(classInfo, tList.getData(), idValues);
				else
					classInfo.persister.store(classInfo.globalName,
							Deserializer.getIdKeysAsString(idValues),
							tList.getData(), tList.getLength());
			}
			try {
				// The field receives only the joined ID string, which is wrapped as list bytes for
				// array and collection fields.
				vList.setObject(Serializer.serializeIdKeys(idValues, fieldInfo));
			} catch (SQLException e) {
				throw new XEPException(e.getMessage());
			}
		}
		persister.recycleListWriter(tList);
	}

	/**
	 * Creates an object that holds a serialized list of the specified ID keys
	 */
	private static Object serializeIdKeys(Object[] idKeys, FieldInfo fieldInfo) {
		// Reference elements inside arrays and collections are wrapped in a one-item list, while a
		// plain reference field gets the bare string.
		boolean wrap = false;
		if (fieldInfo.arrayDim > 0 || fieldInfo.code == 26
				|| fieldInfo.code == 27 || fieldInfo.code == 26)
			wrap = true;

		// ID values are joined with "||" in key order, so [42, "abc"] becomes "42||abc"; idKeys
		// needs at least one element because element 0 is read unconditionally.
		StringBuilder id = new StringBuilder(idKeys[0].toString());
		for (int i = 1; i < idKeys.length; i++) {
			id.append("||");
			id.append(idKeys[i].toString());
		}
		if (!wrap) return id.toString();
		ListWriter tList = fieldInfo.persister.getListWriter();
		try {
			tList.set(id.toString());
		} catch (SQLException e) {
			throw new XEPException(e.getMessage());
		}
		// The bytes are taken before the writer goes back to the pool.
		byte[] ba = tList.getData();
		fieldInfo.persister.recycleListWriter(tList);
		return ba;
	}

	static void writeSubclass(ClassInfo classInfo, byte[] data, Object[] idValues) {
		// A class directly under Object is stored under its ID values alone, while a subclass adds
		// its simple class name as a final subscript. ID [42] for class Cat becomes [42, "Cat"],
		// so slices of different classes with the same ID stay apart.
		Object[] newArray;
		if (classInfo.clazz.getSuperclass() == Object.class)
			newArray = idValues;
		else {
			newArray = new Object[idValues.length + 1];
			System.arraycopy(idValues, 0, newArray, 0, idValues.length);
			newArray[idValues.length] = classInfo.clazz.getSimpleName();
		}
		// newArray is null only when the class sits directly under Object and no ID values were
		// given; the data is then stored under the global name alone.
		if (newArray != null)
			classInfo.persister.store(classInfo.globalName,
					Deserializer.getIdKeysAsString(newArray), data, data.length);
		else
			classInfo.persister.store(classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, data.length);
	}

	/**
	 * Any reflective failure, including an access error, is rethrown as XEPException.
	 */
	static Object getValue(Field f, Object obj) {
		Object value;
		try {
			value = f.get(obj);
		} catch (Exception ex) {
			throw new XEPException(ex);
		}
		return value;
	}
}
