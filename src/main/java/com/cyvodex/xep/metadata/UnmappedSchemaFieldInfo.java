/*
 * Stands in for a schema field that has no place in the Java object or row. Writing emits its
 * default value as a string, or null when there is none, so the record keeps its layout, and
 * reading skips that element.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.sql.SQLException;

/**
 * A schema field that has no Java field or column: written as its default value, skipped when read.
 */
public class UnmappedSchemaFieldInfo extends FieldInfo {
	public final Object defaultValue;

	public UnmappedSchemaFieldInfo(String fieldName, AbstractSchema schema, String origin, boolean isGenerated,
			boolean isIdentity, Object defaultValue) {
		super(fieldName, schema, origin, isGenerated, isIdentity);
		this.defaultValue = defaultValue;
	}

	@Override
	public Object get(Object object) {
		return defaultValue;
	}

	@Override
	public void set(Object object, Object value) {
		// nothing to set
	}

	@Override
	public Class getType() {
		return null;
	}

	@Override
	public String getDeclaringClassName() {
		return null;
	}

	@Override
	public void read(ListReader vList, EventPersister persister, Object object) {
		try {
			// The reader must advance past the element so that the fields after this one read
			// their own values.
			vList.next();
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void write(Object object, ListWriter vList, EventPersister persister) {
		try {
			// A numeric default such as 5 is written as the string "5".
			if (defaultValue == null)
				vList.setNull();
			else
				vList.set(defaultValue.toString());
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}
}
