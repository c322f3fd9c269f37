/*
 * Stores Map or List values as a list of two-element lists, and reads such data back into an array
 * field. Each map entry becomes (key text, value), and each list element becomes (1-based
 * position, value), with the value encoded by valuesSchema. Two scratch ListWriters are borrowed
 * from the persister for each write and returned to it afterwards.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

public class MapSchema extends AbstractSchema {
	AbstractSchema keySchema;
	AbstractSchema valuesSchema;

	public MapSchema(AbstractSchema keySchema, AbstractSchema valuesSchema) {
		super(SchemaType.MAP);
		this.keySchema = keySchema;
		this.valuesSchema = valuesSchema;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		return null;
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		try {
			// When the persister skips arrays, the whole element is consumed so the reader stays
			// in step with the next field.
			if (persister.skipArrays())
				vList.next();
			else if (valuesSchema.isPrimitive())
				fieldInfo.set(object, valuesSchema.readArray(vList, persister));
			else {
				Object array = null;
				ListReader tempList = vList.getInnerList();
				if (tempList != null) {
					// Only type code 23 builds an array: it is created with fieldInfo.getType()
					// and sized from the inner list count, and each slot is filled by
					// valuesSchema.read. Other codes leave the field as it is.
					switch (fieldInfo.typeCode) {
					case 23:
						Class type = fieldInfo.getType();
						int len = tempList.count();
						array = Array.newInstance(type, len);
						for (int i = 0; i < len; i++)
							Array.set(array, i, valuesSchema.read(tempList, persister));
						fieldInfo.set(object, array);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}

	}

	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		return null;
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		try {
			// A null map or list is written as a single null element, not as an empty list.
			if (value == null)
				vList.setNull();
			else {
				ListWriter tList = persister.getListWriter();
				ListWriter eList = persister.getListWriter();
				tList.clearList();
				eList.clearList();
				if (value instanceof Map) {
					for (Map.Entry<Object, Object> item : ((Map<Object, Object>) value).entrySet()) {
						// each entry is written as a two-element list (key, value),
						// so the result is a list of lists
						eList.set(item.getKey().toString());
						valuesSchema.write(item.getValue(), eList, persister);
						tList.set(eList);
						// eList is cleared after each entry so the same writer can hold the next
						// pair.
						eList.clearList();
					}
				} else if (value instanceof List) {
					int ptr = 0;
					for (Object item : (List<Object>) value) {
						// Incremented before use, so positions start at 1: [a, b] is written as
						// (1, a), (2, b).
						ptr++;
						// each element is written as a two-element list (position, value),
						// so the result is a list of lists
						eList.set(ptr);
						valuesSchema.write(item, eList, persister);
						tList.set(eList);
						eList.clearList();
					}
				}
				// A value that is neither a Map nor a List still writes an empty list here; the
				// two scratch writers are recycled only after tList has been handed to vList.
				vList.set(tList);
				persister.recycleListWriter(eList);
				persister.recycleListWriter(tList);
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}
}
