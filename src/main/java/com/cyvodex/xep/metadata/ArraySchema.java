/*
 * Reads and writes an array, list or set as a single nested $LIST element whose items each go
 * through the item schema. Reading yields an Object[] or null, whatever Java type was written.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;

/**
 * An array, list or set: one element, a nested list of its items.
 */
public class ArraySchema extends AbstractSchema {
	public final AbstractSchema itemsSchema;
	public final int dimension;

	public ArraySchema(AbstractSchema itemsSchema, int dimension) {
		super(SchemaType.ARRAY);
		this.itemsSchema = itemsSchema;
		this.dimension = dimension;
	}

	/** The items, as an Object[]. */
	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			ListReader items = vList.getInnerList();
			// With no inner list, the value reads back as null rather than as an empty array.
			if (items == null)
				return null;
			Object[] array = new Object[items.count()];
			for (int i = 0; i < array.length; i++)
				array[i] = itemsSchema.read(items, persister);
			return array;
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		if (value == null) {
			vList.setNull();
			return;
		}
		ListWriter items = persister.getListWriter();
		// Collections are written in iteration order; any other non-null value is walked as a Java
		// array by reflection, so primitive arrays are boxed item by item.
		if (value instanceof Collection)
			for (Object item : (Collection<?>) value)
				itemsSchema.write(item, items, persister);
		else
			for (int i = 0, len = Array.getLength(value); i < len; i++)
				itemsSchema.write(Array.get(value, i), items, persister);
		vList.set(items);
		persister.recycleListWriter(items);
	}
}
