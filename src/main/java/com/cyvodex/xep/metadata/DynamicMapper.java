/*
 * Builds field accessors for records held as Object[] rows, described by parallel arrays of column
 * names and types. createFieldInfo looks a schema field up by name: a match yields a
 * DynamicFieldInfo bound to that column's index and type, and a miss yields an
 * UnmappedSchemaFieldInfo that carries the default value. The mapper reports no Java class, name
 * or schema name and can store no class.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.util.HashMap;
import java.util.Map;

/**
 * DynamicMapper maps schema fields to positions in an array of values.
 * Column names correspond to field names and their index to the value's position.
 */
public class DynamicMapper extends AbstractMapper {

	/**
	 * Null until the first lookup, which builds it from columns.
	 */
	public Map<String, Integer> fields;
	public String []	columns;
	/**
	 * Parallel to columns: types[i] is the Java type of the value at row position i.
	 */
	public Class		types[];

	public DynamicMapper(String []columns, Class [] types)
	{
		super(MAPPER_TYPE_DYNAMIC);
		this.columns = columns;
		this.types = types;
		this.fields = null;
	}
	
	@Override
	public ContainerFactory createContainerFactory() {
		return null;
	}

	/**
	 * Synchronized so that the lazy map build in getJavaField runs under the mapper's lock.
	 */
	@Override
	public synchronized AbstractFieldInfo createFieldInfo(EventPersister persister,
			String fieldName, AbstractSchema schema, String origin,
			boolean isGenerated, boolean isIdentity, Object defaultValue) {

		Integer fieldIndex = getJavaField(fieldName);
		if(fieldIndex!=null){
			Class<?> type =	this.types[fieldIndex];
			// Object columns are refused here with the type's name, before DynamicFieldInfo would
			// refuse them with its own message.
			if (type == Object.class)
				throw new XEPException(String.format("Unknown type: %s", type.getName()));
			return DynamicFieldInfo.createFieldInfo(persister, fieldName, fieldIndex, type, schema, origin, isGenerated, isIdentity);
		} else {
			return new UnmappedSchemaFieldInfo(fieldName, schema, origin, isGenerated, isIdentity, defaultValue);
		}
	}
	
	@Override
	public boolean hasJavaClass() {
		return false;
	}
	
	@Override
	public Class getJavaClass() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public SchemaName getSchemaName() {
		return null;
	}

	@Override
	public boolean canStore(Class clazz) {
		return false;
	}

	@Override
	public boolean hasGeneratedKey() {
		return super.hasGeneratedKey();
	}
	
	@Override
	public boolean isAnnotationPresent(Class annotationClass) {
		return false;
	}

	/**
	 * With duplicate column names the last index wins, since later puts overwrite earlier ones;
	 * columns changed after the first lookup are not seen.
	 */
	private Integer getJavaField(String fieldName) {
		if(this.fields==null) {
			this.fields = new HashMap<String, Integer>();
			for(int ptr = 0; ptr < this.columns.length; ptr++) {
				this.fields.put(this.columns[ptr], ptr);
			}
		}
		return this.fields.get(fieldName);
	}
}
