package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;

import java.util.ArrayList;

/**
 * A serial map: the fields stored together in one $LIST record, in order.
 */
public class SerialSchema extends AbstractSchema {
	public final String structure;
	public final ArrayList<AbstractFieldInfo> fields;
	public String name;
	public String subscript;

	public SerialSchema(String structure, ArrayList<AbstractFieldInfo> fields) {
		super(SchemaType.RECORD);
		this.structure = structure;
		this.fields = fields;
	}

	/** Appends the fields of object to vList. */
	@Override
	public void write(Object object, ListWriter vList, EventPersister persister) {
		for (AbstractFieldInfo fieldInfo : fields)
			fieldInfo.write(object, vList, persister);
	}

	/** Reads the fields from vList into object. */
	public void read(ListReader vList, EventPersister persister, Object object) {
		for (AbstractFieldInfo fieldInfo : fields)
			fieldInfo.read(vList, persister, object);
	}

	/** Reads the values of the fields through their schemas, as an Object[]. */
	@Override
	public Object read(ListReader vList, EventPersister persister) {
		Object[] values = new Object[fields.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = fields.get(i).schema.read(vList, persister);
		return values;
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		read(vList, persister, object);
	}
}
