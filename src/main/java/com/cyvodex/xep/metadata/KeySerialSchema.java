/*
 * Maps an object's ID key fields to and from the key that is stored. write emits the non-generated
 * key fields, readAndSetId parses string or long IDs back into the object's fields, and
 * getKeyValues with keyToString builds the display form that joins parts with "||". When
 * isGenerated is true, write emits nothing and key values are read only from generatedKeyField.
 * serializedType is fixed at construction: a single key field keeps its own schema, and a compound
 * key becomes a string schema.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * This class represents a structure that contains an IDKEY definition.
 * This class performs the lookup of the class properties that correspond
 * to the id fields. During serialization only the non-generated key fields are written.
 */

public class KeySerialSchema extends SerialSchema {
	public final boolean isIdKey;
	/**
	 * When true, write() emits nothing and getKeyValues/getKeyFieldNames fill only slot 0 from
	 * generatedKeyField.
	 */
	public final boolean isGenerated;
	public final Field generatedKeyField;
	/**
	 * Schema the key is stored as; computed once from the key fields in the constructor.
	 */
	public  final AbstractSchema serializedType;

    public KeySerialSchema(boolean isIdKey, boolean isGenerated, Field generatedKeyField, ArrayList<AbstractFieldInfo> fields) {
        super("key", fields);
    	this.isIdKey = isIdKey;
    	this.isGenerated = isGenerated;
        this.generatedKeyField = generatedKeyField;
        serializedType = determineSerializedType(fields);
    }
    public Object readAndSetId(String[] id, EventPersister persister, Object object) {
        // Nothing is set for a null object, or for a generated key that has no mapped field; the
        // object is returned unchanged in both cases.
        if ((object != null) && (!isGenerated || generatedKeyField != null)) {
            // ptr walks id in the same order as fields, so id[0] goes to the first key field; an
            // id shorter than fields ends in an index exception wrapped in XEPException.
            int ptr = 0;
            for (AbstractFieldInfo fieldInfo : fields){
            	try {
            		setIdKey(fieldInfo, object, id[ptr++]);
            	} catch (Exception ex) {
            		throw new XEPException(ex);
            	}
            }
        }
        return object;
    }

    public Object readAndSetId(long id, EventPersister persister, Object object) {
        if ((object != null) && (!isGenerated || generatedKeyField != null)) {
        	// A long can only fill a one-part key, so any other field count is rejected before
        	// anything is set.
        	if (fields.size() != 1) {  // Should not happen
        		throw new XEPException("The number of ID elements does not match the IDKEY definition");
        	}
        	try {
            	AbstractFieldInfo field = fields.get(0);
            	// The cast keeps the low 32 bits, so an id above Integer.MAX_VALUE wraps; any
            	// other field type gets the boxed Long through set.
            	if (field.typeCode == FieldInfo.PRIMITIVE_INT_TYPE) {
                    field.setInt(object, (int) id);
            	} else {
            		field.set(object, id);
            	}
        	} catch (Exception ex) {
                throw new XEPException(ex);
        	}
        }
        return object;
    }

    @Override
    public void write(Object object, ListWriter vList, EventPersister persister) {
        // Generated keys are assigned by the store, so nothing is written for them; otherwise only
        // fields not marked generated are written, in field order.
        if (!isGenerated) {
            try {
                for (AbstractFieldInfo fieldInfo : fields) {
                    if (!fieldInfo.isGenerated) {
                    	fieldInfo.write(object, vList, persister);
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new XEPException(e);
            }
        }
    }

    public String toString(Object object){
        Object[] idValues = getKeyValues(object);
        return keyToString(idValues);
    }

    public String keyToString(Object [] idValues){
        // A null or empty array gives "", which also covers toString on an object whose key is
        // incomplete.
        if (idValues == null || idValues.length == 0) return "";
        String id = idValues[0].toString();
        if (idValues.length > 1) {
            for (int ptr = 1; ptr < idValues.length; ptr++) {
                // Parts are joined with "||", so {7, "AB"} becomes "7||AB".
                id = id + "||" + idValues[ptr].toString();
            }
        }
        return id;
    }

    public Object[] getKeyValues(Object object){
        try {
            Object[] idValues = new Object[fields.size()];
            if (isGenerated) {
                // The array is sized to fields.size(), but only slot 0 is filled from
                // generatedKeyField; a null value there means no key yet, and the result is null.
                if (generatedKeyField == null) return null;
                idValues[0] = generatedKeyField.get(object);
                if (idValues[0] == null) return null;
            } else {
            	int i = 0;
            	for (AbstractFieldInfo fieldInfo : fields){
            		idValues[i] = fieldInfo.get(object);
                    // A single null part makes the whole key null rather than a partly filled
                    // array.
                    if (idValues[i] == null) return null;
                    i++;
            	}
            }
            return idValues;
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    public String[] getKeyFieldNames(){
        String[] keyFields = new String[fields.size()];
        if (isGenerated) {
            // Follows the same rules as getKeyValues: a generated key reports only its Java field
            // name, and otherwise the names come from the key fields in order.
            if (generatedKeyField == null) return null;
            keyFields[0] = generatedKeyField.getName();
            if (keyFields[0] == null) return null;
        } else {
        	int i = 0;
        	for (AbstractFieldInfo fieldInfo : fields){
        		keyFields[i] = fieldInfo.name;
                i++;
        	}
        }
        return keyFields;
    }

    /**
     * Converts one ID string to the field's type code and stores it; parse failures propagate as
     * exceptions, which callers wrap in XEPException.
     */
    static void setIdKey(AbstractFieldInfo fieldInfo, Object object, String id) throws Exception {
        if (fieldInfo.typeCode == FieldInfo.STRING_TYPE) {
            fieldInfo.set(object, id);
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_SHORT_TYPE) {
            fieldInfo.setShort(object, Short.parseShort(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_INT_TYPE){
            fieldInfo.setInt(object, Integer.parseInt(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_LONG_TYPE){
            fieldInfo.setLong(object, Long.parseLong(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.INTEGER_TYPE){
            fieldInfo.set(object, Integer.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.LONG_TYPE){
            fieldInfo.set(object, Long.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_FLOAT_TYPE){
            fieldInfo.setFloat(object, Float.parseFloat(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_DOUBLE_TYPE){
            fieldInfo.setDouble(object, Double.parseDouble(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.DOUBLE_TYPE) {
            fieldInfo.set(object, Double.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.FLOAT_TYPE){
            fieldInfo.set(object, Float.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.SHORT_TYPE){
            fieldInfo.set(object, Short.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.DATE_TYPE){
            // Date.valueOf, Time.valueOf and Timestamp.valueOf require the JDBC escape forms
            // yyyy-[m]m-[d]d, hh:mm:ss and yyyy-[m]m-[d]d hh:mm:ss[.f...].
            fieldInfo.set(object, Date.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.TIME_TYPE){
            fieldInfo.set(object, Time.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.TIMESTAMP_TYPE){
            fieldInfo.set(object, Timestamp.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.JAVA_UTIL_DATE_TYPE){
            // java.util.Date is parsed with the default-locale date format, so the accepted text
            // depends on the JVM locale.
            fieldInfo.set(object, DateFormat.getDateInstance().parse(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.BIG_DECIMAL_TYPE){
            fieldInfo.set(object, new BigDecimal(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_BOOLEAN_TYPE){
            // Boolean.parseBoolean gives true only for "true" in any case; every other string,
            // including "1", gives false.
            fieldInfo.setBoolean(object, Boolean.parseBoolean(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_BYTE_TYPE){
            fieldInfo.setByte(object, Byte.parseByte(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.PRIMITIVE_CHAR_TYPE){
            // Only the first character is kept, so "XY" sets 'X', and an empty string fails with
            // an index exception.
            fieldInfo.setChar(object, id.toCharArray()[0]);
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.BOOLEAN_TYPE){
            fieldInfo.set(object, Boolean.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.BYTE_TYPE){
            fieldInfo.set(object, Byte.valueOf(id));
            return;
        }
        if (fieldInfo.typeCode == FieldInfo.CHARACTER_TYPE){
            fieldInfo.set(object, id.toCharArray()[0]);
            return;
        }
        // Reached only when the type code matches none of the branches above.
        throw new XEPException(String.format("Unknown type: %s", fieldInfo.typeCode));
    }
	
	private AbstractSchema determineSerializedType(ArrayList<AbstractFieldInfo> keyFields) {
		if (keyFields.size() == 1)
			return keyFields.get(0).getSchema();
		else
			// only a simple ID key is serialized as a value. Compound keys
			// are serialized as a string, as the underlying engine does.
			return new PrimitiveSchema(SchemaType.STRING);
	}
}
