/*
 * Checks how Generator turns annotated Java classes into stored JSON schemas. generate returns the
 * names of all classes it wrote, including embedded classes, superclasses and interface
 * implementations it reached, and compile makes their runtime schemas up to date. Tests read each
 * schema back through getSchemaJSON and compare fields and indexes with JSONObject.similar, which
 * ignores key order. Further tests cover how classes are ordered by the depth at which they are
 * referenced and which definitions are refused, with the message of each error. Each test builds
 * its own EventPersister, so schemas from one test do not reach another.
 */
package com.cyvodex.xep.internal;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Embedded;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Index;
import com.cyvodex.xep.annotations.IndexType;
import com.cyvodex.xep.annotations.Indices;
import com.cyvodex.xep.annotations.Serialized;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class GeneratorTest {
	public enum Color { RED, GREEN }

	public static class Address {
		public String city;
		public int zip;
	}

	@Index(name = "byName", fields = { "name" })
	public static class Person {
		@Id
		public String code;
		public int age;
		public Double score;
		public String name;
		public BigDecimal price;
		public java.sql.Date born;
		public Color color;
		public int[] marks;
		public char[][] lines;
		public byte[][] blobs;
		public List<String> tags;
		public Map<String, Integer> counts;
		public Address home;
		@Serialized
		public ArrayList<String> notes;
	}

	/**
	 * Base, Tag and Sub are imported in full mode, where the superclass gets a schema of its own
	 * and Tag is imported as embedded.
	 */
	public static class Base {
		@Id(generated = true)
		public Long id;
		public String kind;
	}

	@Embedded
	public static class Tag {
		public String label;
	}

	public static class Sub extends Base {
		public int size;
		public Tag tag;
	}

	/**
	 * Two indexes at once: a compound idkey and a simple index.
	 */
	@Indices({ @Index(name = "pk", fields = { "a", "b" }, type = IndexType.idkey), @Index(name = "byC", fields = { "c" }) })
	public static class Pair {
		public String a;
		public int b;
		public String c;
	}

	/**
	 * Shape is an interface, so a field of that type needs the persister's interface resolver to
	 * find a class to import.
	 */
	public interface Shape {
	}

	public static class Circle implements Shape {
		public double radius;
	}

	public static class Drawing {
		@Id
		public int id;
		public Shape shape;
	}

	/**
	 * Order holds Items through a list, and each Item holds a Part, giving a chain three levels
	 * deep for the ordering test.
	 */
	public static class Part {
		public String sku;
	}

	public static class Item {
		public Part part;
	}

	public static class Order {
		public List<Item> items;
	}

	/**
	 * TwoIds, IntGenerated, BadIndexName, MissingIndexField and Anything each break one rule and
	 * are refused in refusesWhatCannotBeImported.
	 */
	public static class TwoIds {
		@Id
		public int a;
		@Id
		public int b;
	}

	public static class IntGenerated {
		@Id(generated = true)
		public int id;
	}

	@Index(name = "by_n", fields = { "n" })
	public static class BadIndexName {
		public String n;
	}

	@Index(name = "byX", fields = { "x" })
	public static class MissingIndexField {
		public String n;
	}

	public static class Anything {
		public Object o;
	}

	private static JSONObject schema(EventPersister p, Class<?> c) {
		return new JSONObject(p.getSchemaJSON(c.getName()));
	}

	/**
	 * Searches the fields array by name; fail is generic, so its result can be returned, and it
	 * ends the test when the field is absent.
	 */
	private static JSONObject field(JSONObject schema, String name) {
		for (Object f : schema.getJSONArray("fields"))
			if (((JSONObject) f).getString("name").equals(name))
				return (JSONObject) f;
		return fail("no field " + name + " in " + schema);
	}

	/** Asserts that the schema's field `name` is `json` (its "name" left out). */
	private static void assertField(JSONObject schema, String name, String json) {
		// The expected JSON is written with single quotes, which the non-strict JSONObject parser
		// accepts; the name is added to it so the whole object must match.
		JSONObject f = field(schema, name);
		assertTrue(new JSONObject(json).put("name", name).similar(f), name + ": " + f);
	}

	private static Set<String> fieldNames(JSONObject schema) {
		Set<String> names = new HashSet<>();
		for (Object f : schema.getJSONArray("fields"))
			names.add(((JSONObject) f).getString("name"));
		return names;
	}

	private static JSONObject index(JSONObject schema, String name) {
		for (Object i : schema.getJSONArray("indexes"))
			if (((JSONObject) i).getString("name").equals(name))
				return (JSONObject) i;
		return fail("no index " + name + " in " + schema);
	}

	@Test
	public void importsAPersistentClassWithItsEmbeddedClass() {
		EventPersister p = new EventPersister();
		Generator g = new Generator(p);
		// Address is not annotated, yet it is imported with Person because a Person field refers
		// to it.
		List<String> names = g.generate(Person.class.getName(), Person.class);
		assertEquals(Set.of(Person.class.getName(), Address.class.getName()), new HashSet<>(names));
		// generate only stores the schemas; the runtime schema is up to date only after compile.
		assertFalse(p.isSchemaRuntimeUpToDate(Person.class.getName()));
		g.compile(names);
		assertTrue(p.isSchemaRuntimeUpToDate(Person.class.getName()));
		assertTrue(p.isSchemaRuntimeUpToDate(Address.class.getName()));

		JSONObject s = schema(p, Person.class);
		assertEquals("persistent", s.getString("category"));
		assertEquals(Set.of("code", "age", "score", "name", "price", "born", "color", "marks", "lines", "blobs", "tags", "counts", "home", "notes"), fieldNames(s));
		assertField(s, "code", "{'type':'string'}");
		assertField(s, "age", "{'type':'int'}");
		assertField(s, "score", "{'type':'double'}");
		assertField(s, "name", "{'type':'string'}");
		assertField(s, "price", "{'type':'bytes','logicalType':'decimal'}");
		assertField(s, "born", "{'type':'int','logicalType':'date'}");
		assertField(s, "color", "{'type':{'type':'enum','name':'Color','symbols':['RED','GREEN']}}");
		assertField(s, "marks", "{'type':{'type':'array','items':'int','dimension':1}}");
		// char[][] and byte[][] map to arrays of dimension 1 of string and bytes, so only the
		// outer array counts as a dimension.
		assertField(s, "lines", "{'type':{'type':'array','items':'string','dimension':1}}");
		assertField(s, "blobs", "{'type':{'type':'array','items':'bytes','dimension':1}}");
		// Only type and items are checked, so other keys of the list's type do not affect the
		// test.
		JSONObject tags = field(s, "tags").getJSONObject("type");
		assertEquals("array", tags.getString("type"));
		assertEquals("string", tags.getString("items"));
		assertField(s, "counts", "{'type':{'type':'map','keys':'string','values':'int'}}");
		assertField(s, "home", "{'type':'" + Address.class.getName() + "'}");
		// The @Serialized list is stored as one bytes field, not as an array.
		assertField(s, "notes", "{'type':'bytes'}");
		// @Id on its own creates an idkey index named after the field, with that field as its only
		// property.
		assertTrue(new JSONObject("{'name':'code','properties':['code'],'type':'idkey','idkey':'true'}").similar(index(s, "code")));
		assertTrue(new JSONObject("{'name':'byName','properties':['name'],'type':'simple','idkey':'false'}").similar(index(s, "byName")));

		JSONObject address = schema(p, Address.class);
		assertEquals("embedded", address.getString("category"));
		assertEquals(Set.of("city", "zip"), fieldNames(address));

		// A second generate of the same class returns an empty list, so nothing is imported again.
		assertEquals(List.of(), g.generate(Person.class.getName(), Person.class));
	}

	@Test
	public void fullModeImportsSuperclassesIdkeysAndGeneratedIds() {
		EventPersister p = new EventPersister();
		Generator g = new Generator(p);
		// false selects full import mode, which follows the superclass.
		g.setImportMode(false);
		List<String> names = g.generate(Sub.class.getName(), Sub.class);
		assertEquals(Set.of(Sub.class.getName(), Base.class.getName(), Tag.class.getName()), new HashSet<>(names));

		JSONObject sub = schema(p, Sub.class);
		assertEquals(Base.class.getName(), sub.getString("super"));
		// Sub's schema lists only its own fields and names Base through "super".
		assertEquals(Set.of("size", "tag"), fieldNames(sub));
		JSONObject base = schema(p, Base.class);
		assertEquals("persistent", base.getString("category"));
		// A generated id gets identity set to true and keeps the idkey index.
		assertField(base, "id", "{'type':'long','identity':'true'}");
		assertEquals("true", index(base, "id").getString("idkey"));
		assertEquals("embedded", schema(p, Tag.class).getString("category"));

		// The same generator goes on to import a class with an @Indices pair.
		g.generate(Pair.class.getName(), Pair.class);
		JSONObject pair = schema(p, Pair.class);
		assertTrue(new JSONObject("{'name':'pk','properties':['a','b'],'type':'idkey','idkey':'true'}").similar(index(pair, "pk")));
		assertTrue(new JSONObject("{'name':'byC','properties':['c'],'type':'simple','idkey':'false'}").similar(index(pair, "byC")));
	}

	@Test
	public void importsTheImplementationOfAnInterfaceField() {
		EventPersister p = new EventPersister();
		// The resolver gives Circle for Shape and null for any other interface.
		p.setInterfaceResolver((declaring, field, iface) -> iface == Shape.class ? Circle.class : null);
		List<String> names = new Generator(p).generate(Drawing.class.getName(), Drawing.class);
		assertTrue(names.contains(Circle.class.getName()), names.toString());
		// The field takes the resolved class as its type, and Circle is imported as embedded.
		assertField(schema(p, Drawing.class), "shape", "{'type':'" + Circle.class.getName() + "'}");
		JSONObject circle = schema(p, Circle.class);
		assertEquals("embedded", circle.getString("category"));
		assertEquals(Set.of("radius"), fieldNames(circle));
	}

	@Test
	public void ordersClassesByTheDepthAtWhichTheyAreReferenced() {
		Generator g = new Generator(new EventPersister());
		// Order (depth 0) -> Item (1, through a list) -> Part (2); Part is not given
		assertArrayEquals(new Class[] { Order.class, Item.class }, g.ExpandAndOrderClassImportList(new Class[] { Item.class, Order.class }, true));
		// full mode: the superclass is referenced, one level deeper than its subclass
		assertArrayEquals(new Class[] { Sub.class, Base.class }, g.ExpandAndOrderClassImportList(new Class[] { Base.class, Sub.class }, false));
		// AssignScore records each class's depth in the map; starting Sub at depth 0 in full mode
		// puts Base at 1.
		HashMap<Class, Integer> depths = new HashMap<>();
		g.AssignScore(Sub.class, depths, 0, false, new HashMap<>());
		assertEquals(1, depths.get(Base.class), depths.toString());
	}

	/**
	 * A new Generator per call, so one refused class does not affect the next.
	 */
	private static void assertRefused(EventPersister p, Class<?> c, String message) {
		XEPException e = assertThrows(XEPException.class, () -> new Generator(p).generate(c.getName(), c), c.getName());
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	public void refusesWhatCannotBeImported() {
		EventPersister p = new EventPersister();
		// Drawing is refused here because this persister has no interface resolver.
		assertRefused(p, TwoIds.class, "Cannot have more than one @Id.");
		assertRefused(p, IntGenerated.class, "Generated @Id has to be java.lang.Long type.");
		assertRefused(p, BadIndexName.class, "Invalid index name: by_n");
		assertRefused(p, MissingIndexField.class, "Invalid index byX (index field x not found)");
		assertRefused(p, Drawing.class, "is an interface but no interface resolver is provided");
		assertRefused(p, Anything.class, "java.lang.Object is not a valid XEP type.");

		// Saves and compiles a persistent schema for Part by hand, without the generator.
		String name = Part.class.getName();
		p.saveSchema(new JSONObject().put("name", name).put("category", "persistent").put("importTimestamp", "1999-01-01 00:00:00.0")
			.put("fields", new JSONArray()).put("indexes", new JSONArray()).toString());
		p.callApiXEP("CompileSchemas", name);
		// Writes a value into Part's extent global, so the extent is no longer empty and a new
		// import is refused.
		IRIS.createIRIS(p).set("x", "^" + name + "D", 1);
		assertRefused(p, Part.class, "Cannot import - extent for " + name + " not empty.");
	}
}
