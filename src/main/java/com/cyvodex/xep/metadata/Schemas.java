/*
 * Builds and caches schema objects from JSON metadata fetched through the persister, which Parser
 * turns into a tree of MetaDataItem nodes holding info strings, named links and arrays. Public
 * lookups check a cache kept per mapper container type, then fetch and parse, then cache the
 * result under the fully qualified name. Parsing dispatches on a node's category, logicalType or
 * type entry to record, enum, array, map, logical or primitive builders, and names found inside a
 * node are resolved by calling getSchema again. Persistent records also read a separate storage
 * description that supplies the global, ID key, serial maps, index count and shard settings. The
 * default namespace is shared state: the first namespaced name seen sets it when none was given,
 * and later unqualified names take it.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.InterfaceResolver;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.TypeMap;
import com.cyvodex.xep.metadata.AbstractSchema.SchemaType;
import com.cyvodex.xep.metadata.Parser.MetaDataItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.cyvodex.xep.metadata.AbstractSchema.SchemaType.*;

public class Schemas {

	/**
	 * Lower-case type names mapped to primitive kinds, filled by the static block at the end;
	 * getCachedSchema lower-cases its lookup, so "String" also matches, while parse(mdi,
	 * containerType) matches the raw type text exactly.
	 */
	public final static Map<String, SchemaType> PRIMITIVES = new HashMap<>();

	public final static String CATEGORY_PERSISTENT = "persistent";
	public final static String CATEGORY_EMBEDDED = "embedded";
	public final static String CATEGORY_LOGICAL = "logical";

	private EventPersister persister;
	/**
	 * May start as null; createSchemaName fills it from the first namespaced name it sees and
	 * keeps it from then on.
	 */
	private String defaultNamespace;

	/**
	 * Outer key is a mapper container type (static or dynamic), inner key a schema name; a static
	 * and a dynamic schema with the same name live side by side, each built by a different mapper.
	 */
	private final Map<String, Map<String, AbstractSchema>> containerSchemas;

	public Schemas(EventPersister persister) {
		// No default namespace yet; createSchemaName learns it from the first qualified name.
		this(persister,null);
	}

	public Schemas(EventPersister persister, String namespace) {
		this.persister = persister;
		this.containerSchemas = new ConcurrentHashMap<>();
		this.defaultNamespace = namespace;
	}

	// Static Schema

	public AbstractSchema getSchema(String schemaName) {
		// Primitive names are answered here before any fetch, each call with a new
		// PrimitiveSchema.
		AbstractSchema schema = getCachedSchema(AbstractMapper.MAPPER_TYPE_STATIC, schemaName);
		if (schema != null)
			return schema;

		// The name is qualified with the default namespace when it has none, so the fetch and the
		// cache key use the same full name.
		SchemaName schemaNameParsed = createSchemaName(schemaName, null);
		schema = parse(Parser.parse(persister.getSchemaJSON(schemaNameParsed.getFull())).topNode, AbstractMapper.MAPPER_TYPE_STATIC);
		// cacheSchema never replaces an entry, so if two callers parse the same name at once only
		// the first stored instance stays cached.
		cacheSchema(AbstractMapper.MAPPER_TYPE_STATIC, schemaNameParsed.getFull(), schema);
		return schema;
	}

	// Dynamic Schema

	public AbstractSchema getSchema(String schemaName, String[] columns, Class[] types) {
		// Uses the dynamic cache, separate from the static one used by getSchema(String).
		AbstractSchema schema = getCachedSchema(AbstractMapper.MAPPER_TYPE_DYNAMIC, schemaName);
		if (schema != null)
			return schema;

		SchemaName schemaNameParsed = createSchemaName(schemaName, null);
		// Columns and types only reach a mapper when the top node is a persistent or embedded
		// record; other nodes go to the dynamic-container parse.
		schema = parse(Parser.parse(persister.getSchemaJSON(schemaNameParsed.getFull())).topNode, columns, types);
		cacheSchema(AbstractMapper.MAPPER_TYPE_DYNAMIC, schemaNameParsed.getFull(), schema);
		return schema;
	}

	public NamedSchema getSchemaForClass(String className) {

		AbstractSchema schema = null;
		try {
			schema = getSchema(className, null, null);
		} catch (Exception exception) {
			// A failure whose message contains the text "ERROR #5770" is taken as "no schema under
			// that name" and falls through to the class-based lookup below; any other exception is
			// rethrown.
			if (exception.getMessage().indexOf("ERROR #5770") < 0)
				throw exception;
		}

		if (schema == null)
			schema = parse(Parser.parse(persister.getSchemaForClassJSON(className)).topNode, null, null);

		if (schema != null && schema instanceof NamedSchema) {
			// Cached under the schema's own full name, which may differ from className; if
			// getSchema already cached it there, the existing entry is kept.
			cacheSchema(AbstractMapper.MAPPER_TYPE_DYNAMIC, ((NamedSchema) schema).name.getFull(), schema);
			return (NamedSchema) schema;
		}

		// A schema that is not a NamedSchema yields null rather than an error.
		return null;
	}

	public PersistentSchema getPersistentSchema(String schemaName) {
		AbstractSchema schema = getSchema(schemaName);
		// Returns null instead of throwing when the schema exists but is not persistent; the
		// instanceof test is also false for null.
		if (schema != null && schema instanceof PersistentSchema)
			return (PersistentSchema) schema;

		return null;
	}

	public PersistentSchema getPersistentSchema(String schemaName, String[] columns, Class[] types) {
		AbstractSchema schema = getSchema(schemaName, columns, types);
		if (schema != null && schema instanceof PersistentSchema)
			return (PersistentSchema) schema;

		return null;
	}

	public PersistentSchema getPersistentSchemaForClass(String className) {
		AbstractSchema schema = getSchemaForClass(className);
		if (schema != null && schema instanceof PersistentSchema)
			return (PersistentSchema) schema;

		return null;
	}

	private AbstractSchema getCachedSchema(String containerType, String schemaName) {

		// Primitive names bypass the cache entirely and are matched case-insensitively.
		if (PRIMITIVES.containsKey(schemaName.toLowerCase()))
			return create(PRIMITIVES.get(schemaName.toLowerCase()));

		if (containerSchemas.containsKey(containerType)) {

			// A dotted name is treated as already qualified and looked up as given; otherwise
			// createSchemaName may add the default namespace first.
			if (schemaName.indexOf('.') >= 0)
				return containerSchemas.get(containerType).get(schemaName);

			SchemaName name = createSchemaName(schemaName, null);
			return containerSchemas.get(containerType).get(name.getFull());
		}

		return null;
	}

	private void cacheSchema(String containerType, String schemaName, AbstractSchema schema) {
		// The lock makes the create-inner-map-then-insert sequence happen once per container type
		// even when callers race.
		synchronized (containerSchemas) {
			if (schema != null) {
				if (!containerSchemas.containsKey(containerType))
					containerSchemas.put(containerType, new ConcurrentHashMap<>());

				// Null schemas are never stored and an existing entry is never replaced, so the
				// first schema cached under a name stays.
				if (!containerSchemas.get(containerType).containsKey(schemaName))
					containerSchemas.get(containerType).put(schemaName, schema);
			}
		}
	}

	/**
	 * Entry point for dynamic lookups: only the persistent and embedded categories are handled
	 * here with the caller's columns and types; a node without a category goes to the
	 * dynamic-container overload.
	 */
	private AbstractSchema parse(MetaDataItem mdi, String[] columns, Class[] types) {
		if (mdi == null)
			throw new XEPException("Cannot parse null schema");

		if (mdi.info.containsKey("error"))
			throw new XEPException(mdi.info.get("error"));

		// Named types beside the top node go into the dynamic cache before the record, so fields
		// naming them by type find them there.
		if (mdi.links.containsKey("namedTypes"))
			parseNamedTypes(mdi.links.get("namedTypes"), AbstractMapper.MAPPER_TYPE_DYNAMIC);

		if (mdi.info.containsKey("category")) {
			// Category is compared lower-case; only persistent and embedded are accepted, and any
			// other value, including logical, throws.
			String category = mdi.info.get("category").toLowerCase();
			switch (category) {
				case CATEGORY_PERSISTENT:
				case CATEGORY_EMBEDDED:
					return parseRecord(mdi, category, columns, types);
				default:
					throw new XEPException("Invalid schema category: " + category);
			}
		}

		return parse(mdi, AbstractMapper.MAPPER_TYPE_DYNAMIC);
	}

	/**
	 * Checks run in a fixed order: error, named types, category, logicalType, type text, type
	 * link; a node with none of these yields null. For example {"type":"int"} returns a new int
	 * PrimitiveSchema, while {"type":"items","items":...} under "array" builds an ArraySchema.
	 */
	private AbstractSchema parse(MetaDataItem mdi, String containerType) {
		if (mdi == null)
			throw new XEPException("Cannot parse null schema");

		if (mdi.info.containsKey("error")) {
			throw new XEPException(mdi.info.get("error"));
		}

		if (mdi.links.containsKey("namedTypes"))
			parseNamedTypes(mdi.links.get("namedTypes"), containerType);

		if (mdi.info.containsKey("category")) {
			String category = mdi.info.get("category").toLowerCase();
			switch (category) {
				case CATEGORY_PERSISTENT:
				case CATEGORY_EMBEDDED:
					return parseRecord(mdi, containerType, category);
				default:
					throw new XEPException("Invalid schema category: " + category);
			}
		}

		if (mdi.info.containsKey("logicalType"))
			return parseLogical(mdi, containerType);

		if (mdi.info.containsKey("type")) {
			String type = mdi.info.get("type");

			// Exact lower-case match here, unlike getCachedSchema, so "Int" falls through to the
			// name lookup in the default branch.
			if (PRIMITIVES.containsKey(type))
				return create(PRIMITIVES.get(type));

			try {
				switch (type) {
					case "enum":
						return parseEnum(mdi, containerType);
					case "array":
						return parseArray(mdi, containerType);
					case "map":
						return parseMap(mdi, containerType);
					default:
						// Any other type text is a schema name, resolved through the static
						// getSchema whatever container type this parse is for.
						return getSchema(type);
				}
			} catch (Exception e) {
				// Wraps other exceptions so callers of the parsers see XEPException only.
				throw e instanceof XEPException ? (XEPException) e : new XEPException(e);
			}
		}

		if (mdi.links.containsKey("type"))
			return parse(mdi.links.get("type"), containerType);

		return null;
	}

	private SchemaName createSchemaName(String name, String namespace) {
		// Returns null for a null name; parseName relies on this when a node has no name.
		if (name != null) {
			SchemaName schemaName = new SchemaName(name, namespace);

			if (schemaName.getNamespace() == null) {
				// A name without a namespace takes the default when one is known; a namespaced
				// name becomes the default if none is set, which fixes it for later unqualified
				// names.
				if (defaultNamespace != null)
					schemaName = new SchemaName(name, defaultNamespace);
			}
			else if (this.defaultNamespace == null)
				this.defaultNamespace = schemaName.getNamespace();

			return schemaName;
		}
		return null;
	}

	/**
	 * Items come from a type name in info or a nested node in links, in that order; with neither,
	 * the item schema is null. Dimension defaults to 0 and must parse as an int when present.
	 */
	private ArraySchema parseArray(MetaDataItem mdi, String containerType) {

		AbstractSchema itemsSchema;
		int dimension = 0;

		if (mdi.info.containsKey("items")) {
			String type = mdi.info.get("items");
			itemsSchema = getSchema(type);
		} else if (mdi.links.containsKey("items")) {
			itemsSchema = parse(mdi.links.get("items"), containerType);
		} else {
			itemsSchema = null;
		}

		if (mdi.info.containsKey("dimension")) {
			dimension = Integer.parseInt(mdi.info.get("dimension"));
		}

		// PersistentSchema is a RecordSchema (parseRecord stores one in a RecordSchema variable),
		// so it must be tested first or persistent items would be wrapped as embedded; the true
		// flag marks the collection-element form, fields pass false.
		if (itemsSchema instanceof PersistentSchema) {
			itemsSchema = new ReferenceSchema((PersistentSchema) itemsSchema, true);
		} else if (itemsSchema instanceof RecordSchema) {
			itemsSchema = new EmbeddedSchema((RecordSchema) itemsSchema, true);
		}

		return new ArraySchema(itemsSchema, dimension);
	}

	/**
	 * Takes one storage entry; its structure text is kept as given, and only a type link of type
	 * "record" supplies fields, giving an empty list otherwise. Without a type link the result is
	 * null.
	 */
	private SerialSchema parseEmbedded(RecordSchema schema, MetaDataItem mdi, AbstractMapper mapper) {

		// parses a record schema representing embedded structure serialization(type:record)

		String structure = mdi.info.get("structure");
		if (mdi.links.containsKey("type")) {
			ArrayList<AbstractFieldInfo> serialFields = new ArrayList<>();
			MetaDataItem typeMDI = mdi.links.get("type");
			if (typeMDI.info.getOrDefault("type", "").equals("record")) {
				if (typeMDI.links.containsKey("fields")) {
					serialFields = parseFields(schema, typeMDI.links.get("fields"), mapper);
				}
			}
			return new SerialSchema(structure, serialFields);
		}

		return null;
	}

	private EnumSchema parseEnum(MetaDataItem mdi, String containerType) {

		// Name comes from the node itself or from its type link, see parseName.
		SchemaName name = parseName(mdi);

		// Any value other than "true" in any letter case counts as not final.
		Boolean isFinal = mdi.info.getOrDefault("final", "false").equalsIgnoreCase("true");

		String[] symbols;
		if (mdi.links.containsKey("symbols")) {
			MetaDataItem symbolsMdi = mdi.links.get("symbols");
			// Symbols keep the order of the symbols array; with no symbols link they stay null.
			symbols = symbolsMdi.arrayOfItems.toArray(new String[0]);
		} else {
			symbols = null;
		}

		return new EnumSchema(name,
				isFinal,
				mdi.info.getOrDefault("importTimestamp", ""),
				mdi.info.getOrDefault("class", ""),
				mdi.info.getOrDefault("signature", ""),
				mdi.info.getOrDefault("super", ""),
				null,
				containerType,
				symbols);
	}

	/**
	 * Keeps the metadata order of fields; fields already on the record are reused as the same
	 * objects, and unknown names go through resolveField, which also adds them to the record.
	 */
	private ArrayList<AbstractFieldInfo> parseFields(RecordSchema schema, MetaDataItem mdi, AbstractMapper mapper) {

		Map<String, AbstractFieldInfo> fields = schema.getFields();
		ArrayList<AbstractFieldInfo> serialFields = new ArrayList<>();

		for (MetaDataItem schemaField : mdi.arrayOfMDI) {
			String fieldName = schemaField.info.get("name");
			// getFields may be null for a record whose field map was never set, so the null test
			// guards the lookup.
			if (fields != null && (fields.containsKey(fieldName)))
				serialFields.add(fields.get(fieldName));
			else
				serialFields.add(resolveField(schema, fieldName, schemaField, mapper));
		}
		return serialFields;
	}

	/**
	 * Resolution order is logicalType, then a type name, then an inline type link; a field with
	 * none of them throws. Persistent results become references and other records embedded, both
	 * with the field-context flag false.
	 */
	private AbstractSchema parseFieldType(String fieldName, MetaDataItem schemaField, AbstractMapper containerMapper) {
		try {
			AbstractSchema fieldSchema;

			if (schemaField.info.containsKey("logicalType")) {
				fieldSchema = parseLogical(schemaField, containerMapper.containerType);
			}
			else if (schemaField.info.containsKey("type")) {
				String type = schemaField.info.get("type");

				// The mapper's own container cache is checked first, so named types registered by
				// parseNamedTypes win over a static fetch by name.
				fieldSchema = getCachedSchema(containerMapper.containerType, type);
				if (fieldSchema == null)
					fieldSchema = getSchema(type);
			}
			else if (schemaField.links.containsKey("type"))
				fieldSchema = parse(schemaField.links.get("type"), containerMapper.containerType);
			else
				throw new XEPException("Invalid field definition - missing type");

			if (fieldSchema instanceof PersistentSchema) {
				fieldSchema = new ReferenceSchema((PersistentSchema) fieldSchema, false);
			} else if (fieldSchema instanceof RecordSchema) {
				fieldSchema = new EmbeddedSchema((RecordSchema) fieldSchema, false);
			}

			return fieldSchema;
		} catch (Exception e) {
			throw e instanceof XEPException ? (XEPException) e : new XEPException(e);
		}
	}

	private KeySerialSchema parseIndex(RecordSchema schema, MetaDataItem indexMDI, AbstractMapper mapper) {

		// An index without a properties link produces no key.
		if (!indexMDI.links.containsKey("properties"))
			return null;

		Map<String, AbstractFieldInfo> fields = schema.getFields();
		ArrayList<AbstractFieldInfo> serialFields = new ArrayList<>();
		boolean isGenerated = false;

		MetaDataItem properties = indexMDI.links.get("properties");

		// Each property names a record field, reused when present or resolved otherwise.
		for (String fieldName : properties.arrayOfItems) {
			if (fields != null && fields.containsKey(fieldName))
				serialFields.add(fields.get(fieldName));
			else
				serialFields.add(resolveField(schema, fieldName, indexMDI, mapper));

			isGenerated = indexMDI.info.getOrDefault("generated", "false").equals("true");
			if (!isGenerated) {
				if ((fields.get(fieldName).isIdentity))
					isGenerated = true;
			}
		}

		KeySerialSchema serial = new KeySerialSchema(false, isGenerated, mapper.getGeneratedKeyField(), serialFields);
		// Falls back to the name "indexKey"; an index key has no subscript.
		serial.name = indexMDI.info.getOrDefault("name", "indexKey");
		serial.subscript = null;

		return serial;
	}

	private KeySerialSchema parseKey(RecordSchema schema, MetaDataItem mdi, AbstractMapper mapper) {

		Map<String, AbstractFieldInfo> fields = schema.getFields();
		ArrayList<AbstractFieldInfo> serialFields = new ArrayList<>();
		boolean isGenerated = false;

		// The key node must carry a type entry, since it is compared directly; a non-record key
		// names one field, a record key lists several under fields.
		if (!mdi.info.get("type").equals("record")) {
			String fieldName = mdi.info.get("name");
			AbstractFieldInfo fieldInfo;
			if (fields != null && fields.containsKey(fieldName))
				fieldInfo = fields.get(fieldName);
			else
				fieldInfo = resolveField(schema, fieldName, mdi, mapper);

			serialFields.add(fieldInfo);

			isGenerated = mdi.info.getOrDefault("generated", "false").equals("true");
			if (!isGenerated) {
				// A single-field key is generated when the storage says so or when the field is an
				// identity field.
				if (fieldInfo.isIdentity)
					isGenerated = true;
			}
		} else {
			// For a record key isGenerated stays false whatever its fields are.
			if (mdi.links.containsKey("fields")) {
				MetaDataItem fieldsLink = mdi.links.get("fields");
				serialFields = parseFields(schema, fieldsLink, mapper);
			}
		}

		boolean isIdKey = mdi.info.getOrDefault("idkey", "false").equals("true");
		KeySerialSchema serial = new KeySerialSchema(isIdKey, isGenerated, mapper.getGeneratedKeyField(), serialFields);
		// parseStorage overwrites this name with the storage entry's own name after the call.
		serial.name = "IDKEY";
		serial.subscript = null;

		return serial;
	}

	/**
	 * Builds the underlying schema from a type name (container cache first, then static fetch) or
	 * an inline type link; for the reference and embedded logical types the "value" entry names
	 * the target schema.
	 */
	private LogicalSchema parseLogical(MetaDataItem mdi, String containerType) {
		String logicalType = mdi.info.get("logicalType");

		AbstractSchema underlyingSchema = null;

		if (mdi.info.containsKey("type")) {
			String underlyingTypeName = mdi.info.get("type");
			underlyingSchema = getCachedSchema(containerType, underlyingTypeName);
			if (underlyingSchema == null)
				underlyingSchema = getSchema(mdi.info.get("type"));
		} else if (mdi.links.containsKey("type"))
			underlyingSchema = parse(mdi.links.get("type"), containerType);

		if (logicalType.equals(LogicalSchema.LOGICAL_TYPE_IRIS_REFERENCE) || logicalType.equals(LogicalSchema.LOGICAL_TYPE_IRIS_EMBEDDED)) {
			AbstractSchema referencedSchema = getSchema(mdi.info.get("value"));
			// If the target is neither persistent nor a record, the underlying schema from the
			// type entry is kept.
			if (referencedSchema instanceof PersistentSchema) {
				underlyingSchema = new ReferenceSchema((PersistentSchema) referencedSchema, false);
			} else if (referencedSchema instanceof RecordSchema) {
				underlyingSchema = new EmbeddedSchema((RecordSchema) referencedSchema, false);
			}
		}

		return new LogicalSchema(logicalType, underlyingSchema);
	}

	private MapSchema parseMap(MetaDataItem mdi, String containerType) {
		AbstractSchema keysSchema;
		if (mdi.info.containsKey("keys")) {
			String keysType = mdi.info.get("keys");
			keysSchema = getSchema(keysType);
		} else if (mdi.links.containsKey("keys")) {
			keysSchema = parse(mdi.links.get("keys"), containerType);
		} else {
			// Keys default to a string primitive when the metadata names none.
			keysSchema = create(STRING);
		}

		if (keysSchema instanceof PersistentSchema) {
			keysSchema = new ReferenceSchema((PersistentSchema) keysSchema, true);
		} else if (keysSchema instanceof RecordSchema) {
			keysSchema = new EmbeddedSchema((RecordSchema) keysSchema, true);
		}

		AbstractSchema valuesSchema;
		if (mdi.info.containsKey("values")) {
			String valuesType = mdi.info.get("values");
			valuesSchema = getSchema(valuesType);
		} else if (mdi.links.containsKey("values")) {
			valuesSchema = parse(mdi.links.get("values"), containerType);
		} else {
			// Unlike keys, values have no default and stay null.
			valuesSchema = null;
		}

		// Same wrapping rule as array items: persistent before record, collection-element flag
		// true.
		if (valuesSchema instanceof PersistentSchema) {
			valuesSchema = new ReferenceSchema((PersistentSchema) valuesSchema, true);
		} else if (valuesSchema instanceof RecordSchema) {
			valuesSchema = new EmbeddedSchema((RecordSchema) valuesSchema, true);
		}

		return new MapSchema(keysSchema, valuesSchema);
	}

	private SchemaName parseName(MetaDataItem mdi) {
		String name = null;
		String namespace = null;

		// The node's own name wins; only when it lacks one is the type link consulted, and a
		// missing name there leaves both null.
		if (mdi.info.containsKey("name")) {
			name = mdi.info.get("name");
			namespace = mdi.info.getOrDefault("namespace", null);
		} else if (mdi.links.containsKey("type")) {
			MetaDataItem typeMdi = mdi.links.get("type");
			if (typeMdi.info.containsKey("name")) {
				name = typeMdi.info.get("name");
				namespace = typeMdi.info.getOrDefault("namespace", null);
			}
		}

		return createSchemaName(name, namespace);
	}

	/**
	 * Each link key is a type name; names already cached are skipped, and the rest are parsed in
	 * the given container type and cached under the link key as written.
	 */
	public void parseNamedTypes(MetaDataItem mdi, String containerType) {
		for (String typeName : mdi.links.keySet()) {
			MetaDataItem typeMdi = mdi.links.get(typeName);
			AbstractSchema namedSchema = getCachedSchema(containerType, typeName);
			if (namedSchema == null) {
				namedSchema = parse(typeMdi, containerType);
				if (namedSchema != null)
					cacheSchema(containerType, typeName, namedSchema);
			}
		}
	}

	private RecordSchema parseRecord(MetaDataItem mdi, String containerType, String category) {
		SchemaName name = parseName(mdi);
		// Static mapping: the mapper is created from the full name and the persister's class
		// loader.
		AbstractMapper mapper = AbstractMapper.createMapper(name.getFull(), persister.getClassLoader());
		return parseRecord(mdi, mapper, name, category);
	}

	private RecordSchema parseRecord(MetaDataItem mdi, String category, String[] columns, Class[] types) {
		SchemaName name = parseName(mdi);
		// Dynamic mapping: the mapper is created from the caller's column names and types instead.
		AbstractMapper mapper = AbstractMapper.createMapper(name.getFull(), columns, types);
		return parseRecord(mdi, mapper, name, category);
	}

	/**
	 * Steps run in order: flags and superclass, schema object, fields, then storage; storage
	 * parsing depends on the fields already being set, since keys and serial maps look fields up
	 * on the record.
	 */
	private RecordSchema parseRecord(MetaDataItem mdi, AbstractMapper mapper, SchemaName name, String category) {

		MetaDataItem storageSchema = null;
		Boolean isFinal = mdi.info.getOrDefault("final", "false").equalsIgnoreCase("true");

		String superClasses = mdi.info.getOrDefault("super", "");
		AbstractSchema superSchema = null;
		// The default is "", so an empty super entry means no superclass.
		if (superClasses != null && superClasses.length() > 0)
			superSchema = getSuper(superClasses, mapper.containerType);

		// create the schema object
		RecordSchema result;
		if (category.equals(CATEGORY_PERSISTENT)) {
			// Object Persistence

			// parse the storage metadata first
			storageSchema = Parser.parse(persister.getSchemaRecordJSON(name.getFull())).topNode;

			// The storage fetch can fail separately from the class fetch; its error entry is
			// raised as is.
			if (storageSchema.info.containsKey("error")) {
				throw new XEPException(storageSchema.info.get("error"));
			}

			// The global name and SQL table name come from storage; index count starts at 0 and is
			// set below.
			result = new PersistentSchema(name,
					isFinal,
					mdi.info.getOrDefault("importTimestamp", ""),
					mdi.info.getOrDefault("class", ""),
					mdi.info.getOrDefault("signature", ""),
					superClasses,
					storageSchema.info.get("global"),
					0,
					mapper.createContainerFactory(),
					mapper.containerType,
					superSchema,
					storageSchema.info.getOrDefault("sqltablename", null));
		} else {
			// Object Serialization
			result = new RecordSchema(name,
					isFinal,
					mdi.info.getOrDefault("importTimestamp", ""),
					mdi.info.getOrDefault("class", ""),
					mdi.info.getOrDefault("signature", ""),
					superClasses,
					mapper.createContainerFactory(),
					mapper.containerType,
					superSchema);

			// Embedded records without a namespace get no storage and so no serial map.
			if (name.getNamespace() != null) {
				// namespaced records also load their storage schema
				storageSchema = Parser.parse(persister.getSchemaRecordJSON(name.getFull())).topNode;

				if (storageSchema.info.containsKey("error")) {
					throw new XEPException(storageSchema.info.get("error"));
				}
			}
		}

		// ---- fields

		Map<String, AbstractFieldInfo> fields = new HashMap<>();

		if (mdi.links.containsKey("fields")) {
			MetaDataItem fieldsLink = mdi.links.get("fields");

			for (MetaDataItem schemaField : fieldsLink.arrayOfMDI) {
				String fieldName = schemaField.info.get("name");
				// Every field entry must have a name; the whole record fails otherwise.
				if (fieldName == null)
					throw new XEPException("Invalid field definition - missing name");

				AbstractSchema fieldSchema = parseFieldType(fieldName, schemaField, mapper);

				// Only the exact text "true" enables the generated and identity flags; no default
				// value is passed for declared fields.
				AbstractFieldInfo field = mapper.createFieldInfo(persister,
						fieldName,
						fieldSchema,
						schemaField.info.getOrDefault("origin", ""),
						schemaField.info.getOrDefault("generated", "false").equals("true"),
						schemaField.info.getOrDefault("identity", "false").equals("true"),
						null);

				fields.put(fieldName, field);
			}
		}

		// With no fields the record's map is left unset, which is why parseFields and parseIndex
		// allow getFields to be null.
		if (!fields.isEmpty()) {
			result.setFields(fields);
		}

		// ---- storage (if we have it)

		if (storageSchema != null) {
			if (category.equals(CATEGORY_PERSISTENT)) {

				// no index count means it is 0

				int indexCount = storageSchema.info.containsKey("indexCount") ?
						Integer.parseInt(storageSchema.info.get("indexCount")) : 0;

				if (indexCount > 0)
					((PersistentSchema) result).indexCount = indexCount;

				// The storage type link supplies the ID key and serial maps for this record.
				parseStorage(result, storageSchema.links.get("type"), mapper);

				// A sharded value of 0 or less leaves shard info unset.
				if (storageSchema.info.containsKey("sharded")) {
					int sharded = Integer.parseInt(storageSchema.info.get("sharded"));
					if (sharded > 0) {
						KeySerialSchema shardKey = null;
						String localClass = null;
						String masterClass = null;
						PersistentSchema localSchema = null;

						if (mdi.links.containsKey("indexes")) {
							MetaDataItem indexesLink = mdi.links.get("indexes");
							for (MetaDataItem index : indexesLink.arrayOfMDI) {
								// the first index flagged as shardkey is used
								if (index.info.containsKey("shardkey")) {
									shardKey = parseIndex(result, index, mapper);
									break;
								}
							}
						}

						// With sharded equal to 1 this record is taken as the master class and the
						// named local class, if any, is loaded by class name; any other positive
						// value makes this record the local class and reads the master's name from
						// storage.
						if (sharded == 1) {
							localClass = storageSchema.info.getOrDefault("localClass", null);
							masterClass = result.serverClassname;
							if (localClass != null) {
								// Loads the local schema through the same lookup path, returning
								// null when it is not persistent.
								localSchema = getPersistentSchemaForClass(localClass);
							}
						} else {
							localClass = result.serverClassname;
							masterClass = storageSchema.info.getOrDefault("masterClass", null);
						}

						((PersistentSchema) result).setShardInfo(sharded, shardKey, localClass, masterClass, localSchema);
					}
				}

			} else {
				if (name.getNamespace() != null) {
					// A namespaced embedded record gets exactly one serial map built from the
					// whole storage node.
					SerialSchema[] serialMaps = new SerialSchema[1];
					serialMaps[0] = parseEmbedded(result, storageSchema, mapper);
					result.setSerialMaps(serialMaps);
				}
			}
		}

		return result;
	}

	/**
	 * Turns the storage record's fields into serial maps in storage order, except the idkey entry,
	 * which becomes the record's ID key; a storage node that is not a record leaves an empty
	 * serial map array.
	 */
	private void parseStorage(RecordSchema schema, MetaDataItem storageMDI, AbstractMapper mapper) {
		ArrayList <SerialSchema> serialMaps = new ArrayList<>();

		if (storageMDI.info.getOrDefault("type", "").equals("record")) {
			if (storageMDI.links.containsKey("fields")) {
				MetaDataItem fieldsLink = storageMDI.links.get("fields");
				for (MetaDataItem storageField : fieldsLink.arrayOfMDI) {
					String serialName = storageField.info.get("name");
					if (serialName == null)
						throw new XEPException("Invalid field definition - missing name");

					// Only the exact text "false" (or no idkey entry) counts as an ordinary serial
					// map; any other value takes the key branch.
					if (storageField.info.getOrDefault("idkey", "false").equals("false")) {
						SerialSchema serialMap = parseEmbedded(schema, storageField, mapper);

						String subscript = storageField.info.get("subscript");
						// The literal text "null" stands for no subscript.
						if (subscript.equals("null"))
							subscript = null;

						serialMap.name = serialName;
						serialMap.subscript  = subscript;
						serialMaps.add(serialMap);
					}
					else {
						// if it's the idkey, set it directly on schema
						KeySerialSchema keySchema = parseKey(schema, storageField, mapper);
						keySchema.name = serialName;
						schema.setIdKey(keySchema);
						((PersistentSchema)schema).keyDegree = keySchema.fields.size();
					}
				}
			}
		}

		// An empty list yields an empty array, still replacing any serial maps set earlier.
		SerialSchema[] maps = new SerialSchema[serialMaps.size()];
		int ptr = 0; for (SerialSchema map : serialMaps)
			maps[ptr++] = map;

		schema.setSerialMaps(maps);
	}

	// only the first superclass is resolved, and only if it is not a system (%) class
	private AbstractSchema getSuper(String superClasses, String containerType) {
		if (superClasses == null) {
			return null;
		}

		// The entry is a comma-separated list; for "demo.Base,demo.Other" only demo.Base is loaded
		// through the static getSchema, and a list whose first name starts with "%" resolves
		// nothing.
		String[] schemas = superClasses.split(",");
		if (schemas.length > 0 && schemas[0].charAt(0) != '%') {
			return getSchema(schemas[0]);
		}

		return null;
	}

	private AbstractFieldInfo resolveField(RecordSchema schema, String fieldName, MetaDataItem mdi, AbstractMapper mapper) {

		AbstractFieldInfo fieldInfo = null;

		// A field is parsed fresh from the node when it originates in this record, when there is
		// no super schema, or when the super schema lacks it; otherwise the inherited definition
		// is copied.
		if (schema.name.getFull().equals(mdi.info.get("origin")) || schema.superSchema == null ||
				!schema.superSchema.getFields().containsKey(fieldName)) {
			fieldInfo = addUnmappedField(schema.getFields(), fieldName, mdi, mapper);
		} else {
			AbstractFieldInfo inheritedFieldInfo = schema.superSchema.getFields().get(fieldName);
			if (inheritedFieldInfo != null) {

				// The copy keeps the inherited schema, origin and flags but is built by this
				// record's mapper, and addField registers it on this record.
				fieldInfo = mapper.createFieldInfo(persister,
						fieldName,
						inheritedFieldInfo.schema,
						inheritedFieldInfo.origin,
						inheritedFieldInfo.isGenerated,
						inheritedFieldInfo.isIdentity,
						null);

				schema.addField(fieldName, fieldInfo);
			}
		}

		return fieldInfo;
	}

	/**
	 * Parses the node's own type in the mapper's container, marks the field generated and not
	 * identity, takes an optional default value, and stores it in the given map so later lookups
	 * reuse it.
	 */
	private AbstractFieldInfo addUnmappedField(Map<String, AbstractFieldInfo> fields, String name, MetaDataItem mdi, AbstractMapper mapper) {

		Object defaultValue = mdi.info.getOrDefault("default", null);

		AbstractFieldInfo fieldInfo = mapper.createFieldInfo(persister,
				name,
				parse(mdi, mapper.containerType),
				mdi.info.get("origin"),
				true,
				false,
				defaultValue);

		fields.put(name, fieldInfo);

		return fieldInfo;
	}

	private Class getImplementationType(Field field) {

		InterfaceResolver interfaceResolver = persister.getInterfaceResolver();
		if (interfaceResolver == null)
			return null;

		Class cl = field.getType();

		if (cl.isArray())
			cl = TypeMap.getArrayType(cl);

		return interfaceResolver.getImplementationClass(field.getDeclaringClass(), field.getName(),cl);
	}

	/**
	 * Returns a new instance on each call; any kind outside the nine primitives throws.
	 */
	public AbstractSchema create(SchemaType type) {

		switch (type) {
			case STRING:
				return new PrimitiveSchema(STRING);
			case SHORT:
				return new PrimitiveSchema(SHORT);
			case INT:
				return new PrimitiveSchema(INT);
			case LONG:
				return new PrimitiveSchema(LONG);
			case FLOAT:
				return new PrimitiveSchema(FLOAT);
			case DOUBLE:
				return new PrimitiveSchema(DOUBLE);
			case BOOLEAN:
				return new PrimitiveSchema(BOOLEAN);
			case BYTES:
				return new PrimitiveSchema(BYTES);
			case NULL:
				return new PrimitiveSchema(NULL);
			default:
				throw new XEPException("Invalid Primitive Schema Type");
		}
	}

	static {
		// Keys are lower-case so that getCachedSchema's lower-cased lookup matches them.
		PRIMITIVES.put("string", STRING);
		PRIMITIVES.put("bytes", BYTES);
		PRIMITIVES.put("short", SHORT);
		PRIMITIVES.put("int", INT);
		PRIMITIVES.put("long", LONG);
		PRIMITIVES.put("float", FLOAT);
		PRIMITIVES.put("double", DOUBLE);
		PRIMITIVES.put("boolean", BOOLEAN);
		PRIMITIVES.put("null", NULL);
	}
}
