/*
 * Checks how Schemas loads a schema imported by Generator and maps it onto a Java class or onto
 * Object[] columns. Tests look at the field map, where each field is a FieldInfo with a schema
 * class and a type code, at the idKey built from the id fields, and at the serial map holding the
 * remaining fields. Other cases cover full import mode with inherited fields and references,
 * mapping onto named columns through DynamicFieldInfo, and the errors for unknown classes and
 * types. Each test uses a new persister, so schemas from one test do not reach another.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Index;
import com.cyvodex.xep.annotations.IndexType;
import com.cyvodex.xep.internal.Generator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Schema load: a stored schema mapped onto a Java class or onto Object[] columns. */
class SchemasTest {

	public enum Color { RED, GREEN }

	public static class Address {
		public String city;
	}

	public static class Person {
		@Id
		public int id;
		public String name;
		public double weight;
		public Integer rank;
		public BigDecimal balance;
		public Date born;
		public Color color;
		public String[] tags;
		public List<String> langs;
		public Map<String, Integer> scores;
		public Address home;
	}

	public static class Generated {
		@Id(generated = true)
		public Long id;
		public String text;
	}

	@Index(name = "pk", fields = { "a", "b" }, type = IndexType.idkey)
	public static class Compound {
		public String a;
		public int b;
		public String c;
	}

	public static class NoId {
		public String text;
	}

	public static class Owner {
		@Id
		public int oid;
	}

	public static class Base {
		@Id
		public int id;
		public String label;
	}

	public static class Sub extends Base implements java.io.Serializable {
		public Owner owner;
		public int extra;
	}

	/** A fresh persister (its own in-memory database) holding the imported schemas of the classes. */
	private static EventPersister imported(boolean flat, Class<?>... classes) {
		// Classes are generated and compiled one at a time in the order given.
		EventPersister persister = new EventPersister();
		Generator generator = new Generator(persister);
		generator.setImportMode(flat);
		for (Class<?> clazz : classes)
			generator.compile(generator.generate(clazz.getName(), clazz));
		return persister;
	}

	/**
	 * A TreeSet makes the comparison ignore the order of fields in the serial map.
	 */
	private static Set<String> names(SerialSchema serial) {
		return serial.fields.stream().map(f -> f.name).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void loadsPersistentClassMappedOntoItsFields() {
		String name = Person.class.getName();
		Schemas schemas = new Schemas(imported(true, Person.class));
		PersistentSchema schema = schemas.getPersistentSchema(name);

		assertNotNull(schema);
		assertEquals("^" + name + "D", schema.global);
		Map<String, AbstractFieldInfo> fields = schema.getFields();
		// Each row gives a field, the schema class it must get and its type code; the boxed
		// Integer rank expects a code other than the int id's.
		Object[][] expected = { // field, schema class, type code
				{ "id", PrimitiveSchema.class, 1 }, { "name", PrimitiveSchema.class, 8 },
				{ "weight", PrimitiveSchema.class, 4 }, { "rank", PrimitiveSchema.class, 10 },
				{ "balance", LogicalSchema.class, 21 }, { "born", LogicalSchema.class, 17 },
				{ "color", EnumSchema.class, 22 }, { "tags", ArraySchema.class, 8 },
				{ "langs", ArraySchema.class, 26 }, { "scores", MapSchema.class, 28 },
				{ "home", EmbeddedSchema.class, 23 } };
		assertEquals(expected.length, fields.size());
		for (Object[] e : expected) {
			AbstractFieldInfo field = fields.get((String) e[0]);
			assertEquals(FieldInfo.class, field.getClass(), (String) e[0]);
			assertInstanceOf((Class<?>) e[1], field.schema, (String) e[0]);
			assertEquals(e[2], field.typeCode, (String) e[0]);
		}
		// String[] is a one-dimensional array of strings.
		assertEquals(1, fields.get("tags").arrayDim);

		assertFalse(schema.idKey.isGenerated);
		// The id field forms the idKey and is left out of the serial map, which holds the ten
		// other fields.
		assertEquals(List.of(fields.get("id")), schema.idKey.fields);
		assertEquals(1, schema.serialMaps.length);
		SerialSchema data = schema.serialMaps[0];
		assertEquals(new TreeSet<>(Set.of("name", "weight", "rank", "balance", "born", "color", "tags", "langs",
				"scores", "home")), names(data));
		// The serial map holds the same FieldInfo objects as the field map, not copies.
		for (AbstractFieldInfo field : data.fields)
			assertSame(fields.get(field.name), field, field.name);

		assertInstanceOf(PersistentSchema.class, schemas.getSchemaForClass(name));
	}

	@Test
	void idKeysGeneratedCompoundOrNone() {
		// Three classes are imported into one persister and loaded through one Schemas.
		Schemas schemas = new Schemas(imported(true, Generated.class, Compound.class, NoId.class));

		KeySerialSchema generated = schemas.getPersistentSchema(Generated.class.getName()).idKey;
		assertTrue(generated.isGenerated);
		assertEquals("id", generated.fields.get(0).name);
		assertEquals(1, generated.fields.size());

		PersistentSchema compound = schemas.getPersistentSchema(Compound.class.getName());
		assertFalse(compound.idKey.isGenerated);
		// The compound key keeps the index's field order, a then b, and only c is left for the
		// serial map.
		assertEquals(List.of("a", "b"), compound.idKey.fields.stream().map(f -> f.name).toList());
		assertEquals(Set.of("c"), names(compound.serialMaps[0]));

		PersistentSchema noId = schemas.getPersistentSchema(NoId.class.getName());
		// Without @Id or an idkey index there is no idKey, and every field goes into the serial
		// map.
		assertNull(noId.idKey);
		assertEquals(Set.of("text"), names(noId.serialMaps[0]));
		assertFalse(noId.getFields().get("text").isGenerated);

		// a field that the schema itself flags as generated
		noId = handMade("{'type':'string','generated':'true'}").getPersistentSchema(NoId.class.getName());
		// The generated flag can come from the schema text alone, without any annotation.
		assertTrue(noId.getFields().get("text").isGenerated);
	}

	@Test
	void fullModeMapsInheritedFieldsAndReferences() {
		// Full mode gives Sub a superSchema of its own, loaded as a PersistentSchema.
		PersistentSchema sub = new Schemas(imported(false, Sub.class)).getPersistentSchema(Sub.class.getName());

		assertInstanceOf(PersistentSchema.class, sub.superSchema);
		Map<String, AbstractFieldInfo> fields = sub.getFields();
		for (String inherited : List.of("id", "label")) {
			AbstractFieldInfo field = fields.get(inherited);
			assertEquals(FieldInfo.class, field.getClass(), inherited);
			// Inherited fields are bound to the Field declared on Base.
			assertEquals(Base.class, ((FieldInfo) field).field.getDeclaringClass());
			assertInstanceOf(PrimitiveSchema.class, field.schema, inherited);
		}
		assertEquals(8, fields.get("label").typeCode);
		assertSame(fields.get("id"), sub.idKey.fields.get(0));
		// The inherited label is in Sub's serial map, but id is not, since it belongs to the
		// idKey.
		assertEquals(Set.of("owner", "extra", "label"), names(sub.serialMaps[0]));
		// Owner has an @Id, so in full mode an Owner field becomes a reference rather than an
		// embedded object.
		assertInstanceOf(ReferenceSchema.class, fields.get("owner").schema);
		assertEquals(23, fields.get("owner").typeCode);
	}

	@Test
	void mapsOntoColumns() {
		String[] columns = { "name", "rank", "id" };
		Class<?>[] types = { String.class, Integer.class, int.class };
		// Columns follow the order of the array, and types are matched to them by position.
		PersistentSchema schema = new Schemas(imported(true, Person.class))
				.getPersistentSchema(Person.class.getName(), columns, types);

		Map<String, AbstractFieldInfo> fields = schema.getFields();
		int[] codes = { 8, 10, 1 };
		for (int i = 0; i < columns.length; i++) {
			// Each column's idx is its position in the columns array.
			DynamicFieldInfo field = assertInstanceOf(DynamicFieldInfo.class, fields.get(columns[i]), columns[i]);
			assertEquals(i, field.idx, columns[i]);
			assertEquals(codes[i], field.typeCode, columns[i]);
		}
		// A schema field that is not among the columns still has an entry, as
		// UnmappedSchemaFieldInfo.
		assertInstanceOf(UnmappedSchemaFieldInfo.class, fields.get("weight"));
		// No container factory, so records are read into Object[] rows sized by the highest column
		// index plus one.
		assertNull(schema.containerFactory);
		// The id column becomes the key, the same field object as in the map.
		assertSame(fields.get("id"), schema.idKey.fields.get(0));
	}

	/** Saves a schema for NoId whose only field, text, has the given definition. */
	private static Schemas handMade(String text) {
		// Saves schema JSON directly, so it can contain definitions that the generator would not
		// produce.
		EventPersister persister = new EventPersister();
		persister.saveSchema(new JSONObject().put("name", NoId.class.getName()).put("category", "persistent")
				.put("fields", new JSONArray().put(new JSONObject(text).put("name", "text"))).toString());
		return new Schemas(persister);
	}

	@Test
	void mistakes() {
		// A field type naming a missing class, written as a plain name and as a nested type
		// object; both fail when the schema is loaded.
		for (String missing : List.of("{'type':'com.example.Missing'}", "{'type':{'type':'com.example.Missing'}}")) {
			XEPException e = assertThrows(XEPException.class, () -> handMade(missing).getPersistentSchema(NoId.class.getName()));
			assertTrue(e.getMessage().contains("ERROR #5770"), e.getMessage());
		}
		// NoId is imported properly so that only the name being looked up is missing.
		EventPersister persister = imported(true, NoId.class);

		// Both getSchemaForClass and getSchema fail on a class that has no stored schema.
		XEPException unknown = assertThrows(XEPException.class,
				() -> new Schemas(persister).getSchemaForClass("com.example.Missing"));
		assertTrue(unknown.getMessage().contains("ERROR #5770"), unknown.getMessage());
		unknown = assertThrows(XEPException.class, () -> new Schemas(persister).getSchema("com.example.Missing"));
		assertTrue(unknown.getMessage().contains("ERROR #5770"), unknown.getMessage());

		// Object is not accepted as a column type.
		XEPException object = assertThrows(XEPException.class, () -> new Schemas(persister)
				.getPersistentSchema(NoId.class.getName(), new String[] { "text" }, new Class[] { Object.class }));
		assertTrue(object.getMessage().startsWith("Unknown type"), object.getMessage());
	}
}
