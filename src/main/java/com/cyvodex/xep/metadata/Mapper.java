package com.cyvodex.xep.metadata;

import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates a standard set of mappers. Mapping is done based on
 * Java object's introspection.
 */
public class Mapper extends AbstractMapper {

	/**
	 * javaFields and generatedKeyField stay null until getJavaField first builds the map.
	 */
	Class clazz;
	Map<String, Field> javaFields;
	Field generatedKeyField;

	public Mapper() {
		super(MAPPER_TYPE_STATIC);
		javaFields = null;
		generatedKeyField = null;
	}

	/**
	 * Loads the named class through the given class loader, or through the
	 * context class loader when none is given.
	 * 
	 * @throws XEPException if the class cannot be loaded
	 */
	public Mapper(String schemaName, ClassLoader classLoader) {
		super(MAPPER_TYPE_STATIC);
		javaFields = null;
		generatedKeyField = null;
		try {
			// With no loader, the class is initialized on load. A given loader's loadClass does
			// not initialize it.
			if (classLoader == null)
				clazz = Class.forName(schemaName, true, Thread.currentThread().getContextClassLoader());
			else
				clazz = classLoader.loadClass(schemaName);
		} catch (Exception e) {
			throw new XEPException("Cannot load class");
		}
	}

	public Mapper(Class clazz) {
		super(MAPPER_TYPE_STATIC);
		this.clazz = clazz;
		javaFields = null;
		generatedKeyField = null;
	}

	@Override
	public Field getGeneratedKeyField() {
		return generatedKeyField;
	}

	@Override
	public Class getJavaClass() {
		return clazz;
	}

	@Override
	public String getName() {
		return clazz.getName();
	}

	@Override
	public SchemaName getSchemaName() {
		return new SchemaName(clazz.getName());
	}

	@Override
	public ContainerFactory createContainerFactory() {
		return new ObjectFactory(clazz);
	}

	/**
	 * Second stage of initialization. Requires access to field mapping This
	 * consumes data from metadata
	 */
	@Override
	public synchronized AbstractFieldInfo createFieldInfo(EventPersister persister, String fieldName, AbstractSchema schema,
			String origin, boolean isGenerated, boolean isIdentity, Object defaultValue) {
		Field field = getJavaField(fieldName);
		if (field != null) {
			Type type = field.getType();
			if (type == Object.class)
				throw new XEPException("java.lang.Object is not a valid XEP type.");
			return FieldInfo.createFieldInfo(persister, field, schema, origin, isGenerated, isIdentity);
		}
		return new UnmappedSchemaFieldInfo(fieldName, schema, origin, isGenerated, isIdentity, defaultValue);
	}
	
	@Override
	public boolean hasJavaClass() {
		return true;
	}
	
	@Override
	public boolean canStore(Class aClass) {
		return false;
	}

	@Override
	public boolean isAnnotationPresent(Class annotationClass) {
		return false;
	}
	
	private Field getJavaField(String fieldName) {
		// clazz must be set before the first call. The map is built once, in getAllFields order.
		// Only one @Id is allowed across the class and its superclasses, and generatedKeyField is
		// set only when that @Id is generated.
		if ((javaFields == null) && (clazz != null)) {
			javaFields = new HashMap<>();
			// this allows for @Transient annotations to be used on the superclass.
			List<Field> projectableFields = getAllFields(clazz);
			boolean hasId = false;
			for (Field field : projectableFields) {
				javaFields.put(field.getName(), field);
				Id id = field.getAnnotation(Id.class);
				if (id != null) {
				    if (hasId){
				    	throw new XEPException("Cannot have more than one @Id.");				    
				    }
					if (id.generated()) {
					  	generatedKeyField = field;
					}
					hasId = true;
				}
			}
		}
		return javaFields.get(fieldName);
	}
	
	/**
	 * gets all fields of a class, and all it's super classes, handling hiding fields.
	 * The super classes fields (if not hidden) follow the ones on the subclass.
	 * @param clazz
	 * @return list of all non-static, non-transient, non-synthetic fields of clazz, and it's super classes.
	 */
	public static List<Field> getAllFields(Class clazz) {
		List<Field> allFields = new ArrayList<>();
		allFields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		Class superClass = clazz.getSuperclass();
		// The subclass field wins when names match. Filtering runs after the merge, so a static or
		// @Transient subclass field still hides a superclass field of the same name.
		if (superClass != null && superClass != Object.class) {
			List<Field> superFields = getAllFields(superClass);
			for (Field sf : superFields) {
				boolean hides = false;
				for (Field f : allFields) {
					if (sf.getName().equals(f.getName())) {
						hides = true;
						break;
					}
				}
				if (!hides)
					allFields.add(sf);
			}
		}
		List<Field> projectableFields = new ArrayList<>();
		for (Field field : allFields) {
			if (!(Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)
					|| field.isSynthetic()))
				projectableFields.add(field);
		}
		return projectableFields;
	}
	
	/**
	 * With flat false, only fields declared on clazz itself are returned. With flat true, this
	 * matches getAllFields(clazz).
	 */
	public static List<Field> getAllFields(Class clazz, boolean flat) {
		List<Field> allFields = new ArrayList<>();
		allFields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		if (flat) {
			Class superClass = clazz.getSuperclass();
			if (superClass != null && superClass != Object.class) {
				List<Field> superFields = getAllFields(superClass, flat);
				for (Field sf : superFields) {
					boolean hides = false;
					for (Field f : allFields) {
						if (sf.getName().equals(f.getName())) {
							hides = true;
							break;
						}
					}
					if (!hides)
						allFields.add(sf);
				}
			}
		}
		List<Field> projectableFields = new ArrayList<>();
		for (Field field : allFields) {
			if (!(Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)
					|| field.isSynthetic()))
				projectableFields.add(field);
		}
		return projectableFields;
	}

}
