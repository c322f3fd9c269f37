/*
 * Reads and writes a referenced record inline in the enclosing list, leaving the record's own
 * fields to referencedSchema. With oidFormat set, the record sits one nesting level deeper, and
 * read and write both honour that flag.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

/**
 *	@exclude
 */
public class EmbeddedSchema extends AbstractSchema {
	private RecordSchema referencedSchema;
	/**
	 * When true, the record is wrapped in an extra nested list, and write appends a null after it
	 * inside that wrapper.
	 */
	private boolean oidFormat;
	
	public EmbeddedSchema(RecordSchema referencedSchema, boolean oidFormat) {
		super(SchemaType.REFERENCE);
		this.referencedSchema = referencedSchema;
		this.oidFormat = oidFormat;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			ListReader embeddedObject;
			// In oid format the record is the inner list of the inner list; a missing wrapper
			// passes null on to referencedSchema.read.
			if (oidFormat ) {
				ListReader oid = vList.getInnerList();
				embeddedObject = oid == null ? null : oid.getInnerList();
			} else {
				embeddedObject = vList.getInnerList();
			}
			return referencedSchema.read(embeddedObject, persister);
		} catch (Exception e){
			throw new XEPException(e);	
		}
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		fieldInfo.set(object, read(vList, persister));
	}

	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		return null;
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		try {
			if (value == null) {
				vList.setNull();
			} else if (!oidFormat) {
				referencedSchema.write(value, vList, persister);
			} else {
				// The record is written into a pooled writer from the persister, followed by a
				// null, nested into vList as one item, and then handed back to the pool.
				ListWriter oidList = persister.getListWriter();
				referencedSchema.write(value, oidList, persister);
				oidList.setNull();
				vList.set(oidList);
				persister.recycleListWriter(oidList);
			}
		} catch(Exception e) {
			throw new XEPException(e);
		}
	}
	
}
