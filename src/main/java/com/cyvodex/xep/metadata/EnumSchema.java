/*
 * Stores enum values as text and turns the text back into constants of the field's enum type. read
 * returns only the raw string, so the conversion happens in readAndSet, which takes the target
 * type from fieldInfo.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

/**
 *	@exclude
 */
public class EnumSchema extends NamedSchema {
	public String[] symbols;
	
	/**
	 * An enum-type schema.
	 */
	public EnumSchema(	SchemaName name, Boolean isFinal, String importTimestamp,
			String serverClassname, String signature, String superClasses,
			ContainerFactory containerFactory, String containerType,
			String[] symbols) {
		super(SchemaType.ENUM, name, isFinal, importTimestamp,
				serverClassname, signature, superClasses, containerFactory,
				containerType);
		this.symbols = symbols;
	}
	
	@Override		// See abstract parent class documentation
	public boolean isPrimitive ()	{ return false; }
	
	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			return vList.getString();
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		String str = (String) read(vList, persister);
		// A null string sets the field to null; a name with no matching constant makes
		// Enum.valueOf throw IllegalArgumentException, which is not wrapped in XEPException.
		fieldInfo.set(object, str == null ? null : Enum.valueOf(fieldInfo.getType(), str));
	}

	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		return null;
	}

	/**
	 * The text written is value.toString(), which readAndSet must be able to match with
	 * Enum.valueOf for the value to read back.
	 */
	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		try {
			if (value == null)
				vList.setNull();
			else
				vList.set(value.toString());
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}
}
