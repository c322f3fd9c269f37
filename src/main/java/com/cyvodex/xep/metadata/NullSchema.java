/*
 * Handles the null type: each read consumes one element from the list and yields null, and write
 * emits one null element.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.sql.SQLException;

public class NullSchema extends AbstractSchema {
	public NullSchema() {
		super(SchemaType.NULL);
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			// The element is consumed even though its content is ignored, so later fields read
			// from the right position.
			vList.next();
			return null;
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		try {
			vList.next();
			fieldInfo.set(object, null);
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		// Unlike read, this does not advance the reader.
		return null;
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		vList.setNull();
	}
}
