package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;

/**
 * Base class of all schemas: reads and writes values of its type from and to $LIST records.
 */
public abstract class AbstractSchema {

	public enum SchemaType {
		STRING, SHORT, INT, LONG, FLOAT, DOUBLE, BOOLEAN, BYTES, NULL, ENUM, ARRAY, MAP, RECORD, REFERENCE, LOGICAL
	}

	public final SchemaType schemaType;

	public AbstractSchema(SchemaType schemaType) {
		this.schemaType = schemaType;
	}

	public boolean isPrimitive() {
		return false;
	}

	public abstract Object read(ListReader vList, EventPersister persister);

	/** Reads a value and sets it into the field of object. */
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		fieldInfo.set(object, read(vList, persister));
	}

	/** Reads a nested list of values of this schema; null where the schema reads no arrays. */
	public Object readArray(ListReader vList, EventPersister persister) {
		return null;
	}

	public abstract void write(Object value, ListWriter vList, EventPersister persister);

	// only named schemas have a container factory and superclasses

	public ContainerFactory getContainerFactory() {
		return null;
	}

	public void setContainerFactory(ContainerFactory containerFactory) {
	}

	public String getSuperClasses() {
		return null;
	}

	public void setSuperClasses(String superClasses) {
	}
}
