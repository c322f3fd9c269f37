/*
 * Checks that objects and rows survive a store and fetch through Event. Each test imports a class
 * with Generator, compiles it, loads its PersistentSchema through a new Schemas and wraps it in an
 * Event, then stores values and fetches them back by id. The cases cover primitive, boxed, date,
 * enum, array, collection, serialized and embedded fields, generated, compound and absent ids,
 * references between persistent classes, and the errors raised for null ids, ids that are not
 * numbers and references to objects without an id. All helpers share the persister field; under
 * JUnit's default lifecycle each test method gets its own instance of the class, and with it a new
 * persister.
 */
package com.cyvodex.xep;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Index;
import com.cyvodex.xep.annotations.IndexType;
import com.cyvodex.xep.annotations.Serialized;
import com.cyvodex.xep.internal.Generator;
import com.cyvodex.xep.metadata.PersistentSchema;
import com.cyvodex.xep.metadata.Schemas;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class EventTest {
	public enum Color { RED, GREEN }

	/**
	 * equals compares city and zip because fetched embedded objects are new instances, and
	 * Objects.deepEquals in assertFieldsEqual falls back to equals for them.
	 */
	public static class Address {
		public String city;
		public int zip;

		@Override
		public boolean equals(Object o) {
			return o instanceof Address && Objects.equals(city, ((Address) o).city) && zip == ((Address) o).zip;
		}
	}

	public static class Note implements Serializable {
		public String text = "kept";

		@Override
		public boolean equals(Object o) {
			return o instanceof Note && text.equals(((Note) o).text);
		}
	}

	/**
	 * Holds primitives and their boxes, a String left null (none), a decimal, four date and time
	 * classes, enums, one- and two-dimensional arrays, collections, a map, a serialized object,
	 * and embedded objects held alone, in an array and in a list.
	 */
	public static class AllTypes {
		@Id
		public int id;
		public short s; public long l; public float f; public double d; public boolean b; public byte by; public char c;
		public Short bs; public Integer bi; public Long bl; public Float bf; public Double bd; public Boolean bb;
		public Byte bby; public Character bc;
		public String text; public String none;
		public BigDecimal price;
		public java.sql.Date day; public Time time; public Timestamp stamp; public java.util.Date when;
		public Color color;
		public int[] ints; public String[][] grid; public byte[] raw; public char[] chars; public Color[] colors;
		public Color[][] palette;
		public List<String> tags; public Set<Integer> numbers; public Map<String, Integer> counts; public List<Integer> empty;
		@Serialized
		public Note note;
		public Address home;
		public Address[] others;
		public List<Address> previous;
	}

	public static class Owner {
		@Id
		public String name;

		@Override
		public boolean equals(Object o) {
			return o instanceof Owner && name.equals(((Owner) o).name);
		}
	}

	public static class Pet {
		@Id
		public long id;
		public Owner owner;
	}

	public static class Generated {
		@Id(generated = true)
		public Long id;
		public String name;
	}

	public static class NoId {
		public String name;
	}

	/**
	 * The idkey index spans a and b, so the id passed to fetch is both values joined by "||", as
	 * in "x||4".
	 */
	@Index(name = "pk", fields = { "a", "b" }, type = IndexType.idkey)
	public static class Compound {
		public String a;
		public int b;
		public String c;
	}

	/**
	 * Both parts of the key are reference types, so either can be null; mistakes stores one
	 * instance with each part missing.
	 */
	@Index(name = "pk", fields = { "letter", "word" }, type = IndexType.idkey)
	public static class Letters {
		public Character letter;
		public char[] word;
	}

	private final EventPersister persister = new EventPersister();

	/**
	 * Generation must come before compile, and compile before the schema is loaded, or
	 * getPersistentSchema would see no compiled schema; flatMode true is the flat import mode, and
	 * false imports superclasses and references as well.
	 */
	private Event event(Class<?> clazz, boolean flatMode) {
		Generator generator = new Generator(persister);
		generator.setImportMode(flatMode);
		generator.compile(generator.generate(clazz.getName(), clazz));
		return new Event(persister, new Schemas(persister).getPersistentSchema(clazz.getName()));
	}

	/**
	 * Sets all fields except none, which stays null; text includes the id so two records differ in
	 * more than their key.
	 */
	private static AllTypes allTypes(int id) {
		AllTypes o = new AllTypes();
		o.id = id;
		o.s = 3; o.l = 1L << 40; o.f = 1.5f; o.d = 2.25; o.b = true; o.by = 7; o.c = 'x';
		o.bs = 4; o.bi = -5; o.bl = 6L; o.bf = 0.1f; o.bd = 0.2; o.bb = false; o.bby = 9; o.bc = 'y';
		o.text = "text " + id;
		o.price = new BigDecimal("12.345");
		o.day = java.sql.Date.valueOf("2026-12-10"); o.time = Time.valueOf("10:11:12");
		// The timestamp has a nine-digit fraction, so nanoseconds must survive; Timestamp.equals
		// compares them.
		o.stamp = Timestamp.valueOf("2026-12-10 10:11:12.123456789"); o.when = new java.util.Date(1234567890123L);
		o.color = Color.GREEN;
		o.ints = new int[] { 1, 2, 3 }; o.grid = new String[][] { { "a", null }, { "c", "d" } };
		o.raw = new byte[] { 1, -2 }; o.chars = "chars".toCharArray(); o.colors = new Color[] { Color.RED, null };
		o.palette = new Color[][] { { Color.GREEN }, { null } };
		o.tags = List.of("x", "y"); o.numbers = Set.of(1, 2); o.counts = Map.of("k", 1, "l", 2); o.empty = List.of();
		o.note = new Note();
		o.home = new Address(); o.home.city = "Oslo"; o.home.zip = 150;
		// others repeats the home instance and holds a null and an Address with default values;
		// previous is an ArrayList because List.of rejects null elements.
		o.others = new Address[] { o.home, null, new Address() };
		o.previous = new ArrayList<>(java.util.Arrays.asList(o.home, null));
		return o;
	}

	/**
	 * Compares every public field by reflection; Objects.deepEquals compares arrays, nested ones
	 * included, by content, and the field name becomes the failure message.
	 */
	private static void assertFieldsEqual(Object expected, Object actual) throws IllegalAccessException {
		for (Field field : expected.getClass().getFields())
			assertTrue(Objects.deepEquals(field.get(expected), field.get(actual)), field.getName());
	}

	@Test
	public void objectsRoundTripThroughEvent() throws Exception {
		Event event = event(AllTypes.class, true);
		AllTypes first = allTypes(1), second = allTypes(2);
		event.store(new Object[] { first, second });

		// Results come back in the order the ids were asked for; id 3 was never stored, so its
		// slot is null.
		Object[] fetched = event.fetch(new Object[] { 2, 3, 1 });
		assertFieldsEqual(second, fetched[0]);
		assertNull(fetched[1]);
		assertFieldsEqual(first, fetched[2]);
	}

	@Test
	public void rowsRoundTripThroughDynamicSchema() {
		// Called only so AllTypes is imported and compiled; its Event is not used.
		event(AllTypes.class, true);
		String[] columns = { "id", "d", "b", "c", "text", "ints", "color", "colors", "grid", "others" };
		Class[] types = { int.class, double.class, boolean.class, char.class, String.class, int[].class, Color.class, Color[].class,
				String[][].class, Address[].class };
		// With columns and types the schema has no container factory, so each record is read into
		// an Object[] with a slot per column.
		PersistentSchema schema = new Schemas(persister).getPersistentSchema(AllTypes.class.getName(), columns, types);
		Event rows = new Event(persister, schema);
		// text is null to check that a null column round-trips; the arrays include null elements
		// at both levels.
		Object[] row = { 7, 2.5, true, 'z', null, new int[] { 4, 5 }, Color.RED, new Color[] { null, Color.GREEN },
				new String[][] { { "a" }, { null } }, new Address[] { new Address(), null } };
		rows.store(new Object[] { row });

		// 7 is the value of the id column, which is the record's key.
		Object[] fetched = (Object[]) rows.fetch(new Object[] { 7 })[0];
		assertTrue(Objects.deepEquals(row, fetched), () -> java.util.Arrays.deepToString(fetched));
	}

	@Test
	public void idKinds() {
		Event generated = event(Generated.class, true);
		Generated g = new Generated();
		// Storing two new objects in one call gives each its own generated id; only the first
		// one's is checked.
		generated.store(new Object[] { g, new Generated() });
		assertNotNull(g.id);
		assertEquals(g.id, ((Generated) generated.fetch(new Object[] { g.id })[0]).id);

		Event noId = event(NoId.class, true);
		NoId n = new NoId();
		n.name = "system";
		noId.store(new Object[] { n });
		// A class without @Id still gets numeric ids, and the first record stored is fetched with
		// 1.
		assertEquals("system", ((NoId) noId.fetch(new Object[] { 1 })[0]).name);

		Event compound = event(Compound.class, true);
		Compound k = new Compound();
		k.a = "x"; k.b = 4; k.c = "value";
		compound.store(new Object[] { k });
		Compound fetched = (Compound) compound.fetch(new Object[] { "x||4" })[0];
		assertEquals("x", fetched.a);
		assertEquals(4, fetched.b);
		assertEquals("value", fetched.c);
	}

	@Test
	public void referencesAreStoredAsIdsAndFetchedAsObjects() {
		// Full import mode, in which the Owner field of Pet becomes a reference to another
		// persistent class.
		Event owners = event(Owner.class, false);
		Event pets = event(Pet.class, false);
		Owner owner = new Owner();
		owner.name = "Ann";
		// The owner has to be stored first; mistakes shows that storing a pet whose owner has no
		// valid id fails.
		owners.store(new Object[] { owner });
		Pet pet = new Pet();
		// 1L << 33 is beyond the int range, so the long id must keep all its bits.
		pet.id = 1L << 33;
		pet.owner = owner;
		pets.store(new Object[] { pet });

		// The fetched owner is loaded from its id, a new object that equals the stored one by
		// name.
		assertEquals(owner, ((Pet) pets.fetch(new Object[] { pet.id })[0]).owner);
	}

	@Test
	public void mistakes() {
		// Owner's @Id is a String left null, so store fails and the message mentions null.
		XEPException nullKey = assertThrows(XEPException.class, () -> event(Owner.class, true).store(new Object[] { new Owner() }));
		assertTrue(nullKey.getMessage().contains("null"), nullKey.getMessage());
		Event letters = event(Letters.class, true);
		Letters noLetter = new Letters(), noWord = new Letters();
		noLetter.word = "ab".toCharArray();
		noWord.letter = 'a';
		// Each instance leaves one part of the compound key null, and both must fail with a
		// message naming the key fields.
		for (Letters l : new Letters[] { noLetter, noWord }) {
			nullKey = assertThrows(XEPException.class, () -> letters.store(new Object[] { l }));
			assertTrue(nullKey.getMessage().contains("its id (letter,word) is null"), nullKey.getMessage());
		}

		// a record that cannot be read back: a generated id must be a number
		Event generated = event(Generated.class, true);
		generated.store(new Object[] { new Generated() });
		IRIS iris = IRIS.createIRIS(persister);
		String global = "^" + Generated.class.getName() + "D";
		// Copies the bytes of record 1 to the subscript "one" in the record's global, making a
		// record whose id is not a number.
		iris.set(iris.getBytes(global, "1"), global, "one");
		assertThrows(XEPException.class, () -> generated.fetch(new Object[] { "one" }));

		// The owner here has a null name and was never stored, so storing the pet has no id to
		// write for the reference.
		Event pets = event(Pet.class, false);
		Pet pet = new Pet();
		pet.owner = new Owner();
		XEPException noId = assertThrows(XEPException.class, () -> pets.store(new Object[] { pet }));
		assertTrue(noId.getMessage().contains("Unable to store reference: class " + Owner.class.getName()), noId.getMessage());
		assertTrue(noId.getMessage().contains("does not have a valid user assigned ID"), noId.getMessage());
	}
}
