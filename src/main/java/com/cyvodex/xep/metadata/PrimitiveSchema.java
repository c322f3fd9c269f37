/*
 * Converts one primitive value to and from a $LIST element according to the schema type and wraps
 * any failure in XEPException. Floats and doubles are written as double and the other numeric
 * types as long, so reading takes the Java width back from the schema type.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ObjectOutputStream;

import java.io.ByteArrayOutputStream;

/**
 * A value of a primitive schema type: string, short, int, long, float, double, boolean, bytes or null.
 */
public class PrimitiveSchema extends AbstractSchema {

	public PrimitiveSchema(SchemaType schemaType) {
		super(schemaType);
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			switch (schemaType) {
				case STRING: return vList.getString();
				case SHORT: return vList.getShort();
				case INT: return vList.getInt();
				case LONG: return vList.getLong();
				case FLOAT: return vList.getFloat();
				case DOUBLE: return vList.getDouble();
				case BOOLEAN: return vList.getBoolean();
				case BYTES: return vList.getBytesXEP();
				// NULL and any non-primitive type still consume one element and yield null, so the
				// fields after it stay aligned.
				default:
					vList.next();
					return null;
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/** Reads a nested list of values of this type, as an Object[]. */
	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		return new ArraySchema(this, 1).read(vList, persister);
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		try {
			// A NULL-typed schema writes null whatever the value, keeping one element per field.
			if (value == null || schemaType == SchemaType.NULL)
				vList.setNull();
			else if (schemaType == SchemaType.BYTES)
				vList.set((byte[]) value);
			else if (schemaType == SchemaType.BOOLEAN)
				vList.set(((Boolean) value).booleanValue());
			else if (schemaType == SchemaType.FLOAT || schemaType == SchemaType.DOUBLE)
				vList.set(((Number) value).doubleValue());
			else if (schemaType == SchemaType.STRING)
				vList.set(value.toString());
			else
				vList.set(((Number) value).longValue());
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	/** Writes a @Serialized value as the bytes of its Java serialization (without stream header). */
	public static void writeSerialized(Object value, ListWriter vList) {
		try {
			if (value == null) {
				vList.setNull();
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.flush();
			vList.set(bytes.toByteArray());
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}
}
