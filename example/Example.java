/*
 * Generates and compiles the schema for the nested Person class, then loads its persistent schema
 * and builds an Event on it. The Event stores two persons and fetches them back by their @Id
 * values, and each result is printed.
 */
import com.cyvodex.xep.Event;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.internal.Generator;
import com.cyvodex.xep.metadata.PersistentSchema;
import com.cyvodex.xep.metadata.Schemas;

import java.util.List;

/**
 * Imports the schema of Person, stores two persons, fetches them back by id and prints them.
 */
public class Example {
	public static class Person {
		@Id
		public int id;
		public String name;
		public List<String> languages;

		public String toString() {
			return "Person " + id + ": " + name + " " + languages;
		}
	}

	public static void main(String[] args) {
		EventPersister persister = new EventPersister();
		Generator generator = new Generator(persister);
		generator.compile(generator.generate(Person.class.getName(), Person.class));

		PersistentSchema schema = new Schemas(persister).getPersistentSchema(Person.class.getName());
		Event event = new Event(persister, schema);
		event.store(new Object[] { person(1, "Ada", "English", "French"), person(2, "Alan", "English") });

		// The ids 1 and 2 are the @Id values stored above; fetch returns the objects in the same
		// order, with null for an id that has nothing stored.
		for (Object person : event.fetch(new Object[] { 1, 2 }))
			System.out.println(person);
	}

	private static Person person(int id, String name, String... languages) {
		Person person = new Person();
		person.id = id;
		person.name = name;
		// List.of gives an unmodifiable list and throws on a null language.
		person.languages = List.of(languages);
		return person;
	}
}
