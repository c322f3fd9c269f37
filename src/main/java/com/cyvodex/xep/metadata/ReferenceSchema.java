/*
 * Stores a link to a persistent object as its key string and resolves it on read by fetching from
 * the referenced schema's global. In oid format the id sits in an inner list followed by a null in
 * the class slot; otherwise the id string is the element itself.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.sql.SQLException;

/**
 * A reference to a persistent object: written as its id, read back by fetching the object stored under it.
 */
public class ReferenceSchema extends AbstractSchema {
	private final PersistentSchema referencedSchema;
	private final boolean oidFormat;

	public ReferenceSchema(PersistentSchema referencedSchema, boolean oidFormat) {
		super(SchemaType.REFERENCE);
		this.referencedSchema = referencedSchema;
		this.oidFormat = oidFormat;
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			ListReader idList = oidFormat ? vList.getInnerList() : vList;
			String id = idList == null ? null : idList.getString();
			// Reading fetches the whole referenced object, so a reference whose id has nothing
			// stored reads back as null.
			return id == null ? null : referencedSchema.fetch(id, persister);
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	/** Writes the referenced object's id; in oid format as the list (id, class). */
	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		if (value == null) {
			vList.setNull();
			return;
		}
		KeySerialSchema key = referencedSchema.idKey;
		Object[] idValues = key == null ? null : key.getKeyValues(value);
		// An object whose schema has no id key, or whose key values are null, cannot be
		// referenced.
		if (idValues == null)
			throw new XEPException("Unable to store reference: class " + referencedSchema.name.getFull());
		try {
			if (!oidFormat) {
				vList.set(key.keyToString(idValues));
			} else {
				ListWriter oidList = persister.getListWriter();
				oidList.set(key.keyToString(idValues));
				oidList.setNull();
				vList.set(oidList);
				persister.recycleListWriter(oidList);
			}
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}
}
