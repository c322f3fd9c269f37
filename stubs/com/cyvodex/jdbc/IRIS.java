// Stand-in for the database server's API on one connection: the global calls and the %apiXEP routine,
// working on the connection's in-memory database.
package com.cyvodex.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRIS {
	private final IRISConnection db;

	private IRIS(IRISConnection connection) {
		db = connection;
	}

	public static IRIS createIRIS(IRISConnection connection) {
		return new IRIS(connection);
	}

	private Map<List<String>, Object> global(String name) {
		return db.globals.computeIfAbsent(name.startsWith("^") ? name.substring(1) : name, k -> new ConcurrentHashMap<>());
	}

	private static List<String> node(Object[] subscripts) {
		return Arrays.stream(subscripts).map(String::valueOf).toList();
	}

	public void set(Object value, String globalName, Object... subscripts) {
		global(globalName).put(node(subscripts), value instanceof byte[] ? ((byte[]) value).clone() : value);
	}

	public byte[] getBytes(String globalName, Object... subscripts) {
		Object v = global(globalName).get(node(subscripts));
		if (v == null) return null;
		return v instanceof byte[] ? ((byte[]) v).clone() : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
	}

	public long increment(Integer value, String globalName, Object... subscripts) {
		Object v = global(globalName).merge(node(subscripts), (long) value, (old, add) -> number(old) + (Long) add);
		return (Long) v;
	}

	private static long number(Object v) {
		if (v instanceof Number) return ((Number) v).longValue();
		return Long.parseLong(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v));
	}

	public String functionString(String function, String routine, Object... args) throws SQLException {
		if (!"%apiXEP".equals(routine)) throw new SQLException("Unknown routine: " + routine);
		String arg = args.length > 0 ? String.valueOf(args[0]) : null;
		try {
			switch (function) {
			case "SaveSchema": {
				JSONObject schema = new JSONObject(arg);
				db.schemas.put(schema.getString("name"), arg);
				db.compiled.remove(schema.getString("name"));
				return "";
			}
			case "CompileSchemas":
				for (String s : arg.split(","))
					if (!s.isBlank()) db.compiled.add(s.trim());
				return "";
			case "GetSchema":
			case "GetSchemaForClass":
				return db.schemas.containsKey(arg) ? db.schemas.get(arg) : error(arg);
			case "GetSchemaRecord":
				return db.schemas.containsKey(arg) ? schemaRecord(arg) : error(arg);
			case "IsSchemaUpToDate": {
				String json = db.schemas.get(arg);
				return json != null && new JSONObject(json).optString("importTimestamp").equals(String.valueOf(args[1])) ? "1" : "0";
			}
			case "IsSchemaRuntimeUpToDate":
				return db.schemas.containsKey(arg) && db.compiled.contains(arg) ? "1" : "0";
			case "IsExtentEmpty":
				return global(arg + "D").isEmpty() ? "1" : "0";
			case "CleanUpExtent":
				db.globals.remove(arg + "D");
				return "";
			default:
				throw new SQLException("Unknown function: " + function + "^" + routine);
			}
		} catch (JSONException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private static String error(String name) {
		return new JSONObject().put("error", "ERROR #5770: Object '" + name + "' does not exist").toString();
	}

	// the storage JSON of a schema: its global, id key and serial maps
	private String schemaRecord(String name) {
		JSONObject schema = new JSONObject(db.schemas.get(name));
		Map<String, Object> fields = new LinkedHashMap<>(); // field name -> type string (or "" when not a string)
		List<JSONObject> indexes = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String s = name; s != null && seen.add(s) && db.schemas.containsKey(s); ) {
			JSONObject sc = new JSONObject(db.schemas.get(s));
			JSONArray fa = sc.optJSONArray("fields", new JSONArray());
			for (int i = 0; i < fa.length(); i++) {
				Object type = fa.getJSONObject(i).opt("type");
				fields.putIfAbsent(fa.getJSONObject(i).getString("name"), type instanceof String ? type : "");
			}
			JSONArray ia = sc.optJSONArray("indexes", new JSONArray());
			for (int i = 0; i < ia.length(); i++)
				indexes.add(ia.getJSONObject(i));
			String sup = sc.optString("super").split(",")[0].trim();
			s = sup.isEmpty() ? null : sup;
		}
		if ("embedded".equals(schema.optString("category")))
			return new JSONObject().put("structure", "list").put("type", record(new ArrayList<>(fields.keySet()))).toString();
		List<Object> top = new ArrayList<>();
		Set<String> keys = new HashSet<>();
		for (JSONObject ix : indexes) {
			if (!"true".equals(String.valueOf(ix.opt("idkey")))) continue;
			JSONArray props = ix.getJSONArray("properties");
			for (int i = 0; i < props.length(); i++)
				keys.add(props.getString(i));
			if (props.length() == 1)
				top.add(new JSONObject().put("name", props.getString(0)).put("idkey", "true").put("type", fields.get(props.getString(0))));
			else
				top.add(record(props.toList()).put("name", ix.getString("name")).put("idkey", "true"));
			break;
		}
		List<Object> data = new ArrayList<>(fields.keySet());
		data.removeAll(keys);
		top.add(new JSONObject().put("name", "data").put("idkey", "false").put("subscript", "null")
			.put("structure", "list").put("type", record(data)));
		return new JSONObject().put("global", "^" + name + "D").put("sqltablename", name.substring(name.lastIndexOf('.') + 1))
			.put("indexCount", "0").put("type", record(top)).toString();
	}

	// {"type":"record","fields":[...]}: names become {"name":...}, objects are kept
	private static JSONObject record(List<Object> fields) {
		JSONArray a = new JSONArray();
		for (Object f : fields)
			a.put(f instanceof JSONObject ? f : new JSONObject().put("name", f));
		return new JSONObject().put("type", "record").put("fields", a);
	}
}
