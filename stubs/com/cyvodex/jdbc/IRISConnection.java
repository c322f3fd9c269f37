// Stand-in for the database driver's connection: holds one in-memory database (schemas and globals) per connection.
package com.cyvodex.jdbc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IRISConnection {
	// schema name -> schema JSON
	final Map<String, String> schemas = new ConcurrentHashMap<>();
	// names of compiled schemas
	final Set<String> compiled = ConcurrentHashMap.newKeySet();
	// global name (no "^") -> node (its subscripts as strings) -> value
	final Map<String, Map<List<String>, Object>> globals = new ConcurrentHashMap<>();

	public IRISConnection() {
	}
}
