package com.cyvodex.xep.metadata;

import com.cyvodex.xep.EventPersister;

import java.lang.reflect.Field;

/**
 * Maps the fields of a schema onto a Java class (static) or onto the columns of Object[] rows (dynamic).
 */
public abstract class AbstractMapper {
	public static final String MAPPER_TYPE_STATIC = "static";
	public static final String MAPPER_TYPE_DYNAMIC = "dynamic";

	public final String containerType;

	public AbstractMapper(String containerType) {
		this.containerType = containerType;
	}

	public static AbstractMapper createMapper(String name, ClassLoader classLoader) {
		return new Mapper(name, classLoader);
	}

	/**
	 * A dynamic mapper onto the given columns, or a class mapper when there are no columns.
	 */
	public static AbstractMapper createMapper(String name, String[] columns, Class[] types) {
		if (columns == null)
			return new Mapper(name, null);
		return new DynamicMapper(columns, types);
	}

	public Field getGeneratedKeyField() {
		return null;
	}

	public boolean hasGeneratedKey() {
		return getGeneratedKeyField() != null;
	}

	public abstract ContainerFactory createContainerFactory();

	public abstract AbstractFieldInfo createFieldInfo(EventPersister persister, String fieldName, AbstractSchema schema,
			String origin, boolean isGenerated, boolean isIdentity, Object defaultValue);

	public abstract boolean hasJavaClass();

	public abstract Class getJavaClass();

	public abstract String getName();

	public abstract SchemaName getSchemaName();

	public abstract boolean canStore(Class clazz);

	public abstract boolean isAnnotationPresent(Class annotationClass);
}
