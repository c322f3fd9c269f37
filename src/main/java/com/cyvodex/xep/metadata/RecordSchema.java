package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.util.HashMap;
import java.util.Map;

/**
 * A record: named fields stored through serial maps. As a value it is one element, a nested list of its fields.
 */
public class RecordSchema extends NamedSchema {
	public final RecordSchema superSchema;
	public SerialSchema[] serialMaps;
	public KeySerialSchema idKey;
	private Map<String, AbstractFieldInfo> fields = new HashMap<>();

	public RecordSchema(SchemaName name, Boolean isFinal, String importTimestamp, String serverClassname,
			String signature, String superClasses, ContainerFactory containerFactory, String containerType,
			AbstractSchema superSchema) {
		super(SchemaType.RECORD, name, isFinal, importTimestamp, serverClassname, signature, superClasses,
				containerFactory, containerType);
		this.superSchema = (RecordSchema) superSchema;
	}

	public Map<String, AbstractFieldInfo> getFields() {
		return fields;
	}

	public void setFields(Map<String, AbstractFieldInfo> fields) {
		this.fields = fields;
	}

	public void addField(String name, AbstractFieldInfo fieldInfo) {
		fields.put(name, fieldInfo);
	}

	public void setSerialMaps(SerialSchema[] serialMaps) {
		this.serialMaps = serialMaps;
	}

	public void setIdKey(KeySerialSchema idKey) {
		this.idKey = idKey;
	}

	/**
	 * A new object of the mapped class or, with no container factory, an Object[] row with a slot per column.
	 */
	Object newInstance() {
		try {
			if (containerFactory != null)
				return containerFactory.newInstance();
			int columns = 0;
			for (AbstractFieldInfo field : fields.values())
				if (field instanceof DynamicFieldInfo)
					columns = Math.max(columns, ((DynamicFieldInfo) field).idx + 1);
			return new Object[columns];
		} catch (ReflectiveOperationException e) {
			throw new XEPException(e);
		}
	}

	/** Reads the fields from vList, the record's own nested list. */
	@Override
	public Object read(ListReader vList, EventPersister persister) {
		if (vList == null)
			return null;
		Object object = newInstance();
		serialMaps[0].read(vList, persister, object);
		return object;
	}

	/** Appends one element: a nested list of the record's fields. */
	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		if (value == null) {
			vList.setNull();
			return;
		}
		ListWriter fieldList = persister.getListWriter();
		serialMaps[0].write(value, fieldList, persister);
		vList.set(fieldList);
		persister.recycleListWriter(fieldList);
	}
}
