/*
 * Gathers a schema's top-level attributes, its fields and its indexes in memory, then renders them
 * as one JSON object with saveAsString. The object lists the attributes first, in the order each
 * was first set. Then comes a "fields" array in createProperty call order, and then an "indexes"
 * array. Callers fill the generator before rendering; saveAsString only reads the state, so it can
 * be called more than once.
 */
package com.cyvodex.xep.internal;

import com.cyvodex.xep.XEPException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Collects the class attributes, fields and indexes of one schema and
 * writes them as schema JSON.
 */
public class FOIMetadataGenerator
{
	private final LinkedHashMap<String, Object> classAttributes = new LinkedHashMap<String, Object>();
	/**
	 * propertyNames and properties are parallel lists: entry i of one belongs to entry i of the
	 * other, which is why createProperty appends to both together.
	 */
	private final ArrayList<String> propertyNames = new ArrayList<String>();
	private final ArrayList<FOIFieldMetadata> properties = new ArrayList<FOIFieldMetadata>();
	/**
	 * Each index is four strings: name, comma-separated fields, type, and the id-key flag as
	 * "true" or "false", which reaches the JSON as a string rather than a boolean.
	 */
	private final ArrayList<String[]> indexes = new ArrayList<String[]>();

	/**
	 * Set a top level attribute of the schema (a String or a Boolean); setting it again replaces the value.
	 */
	public void addClassAttribute(String name, Object value)
	{
		// LinkedHashMap keeps a replaced key in its first position, so the output order does not
		// change.
		classAttributes.put(name, value);
	}

	public void createProperty(String name, FOIFieldMetadata fmd)
	{
		propertyNames.add(name);
		properties.add(fmd);
	}

	/**
	 * @param fields comma-separated property names
	 */
	public void createIndex(String name, String fields, String type, boolean isIdKey)
	{
		indexes.add(new String[] { name, fields, type, Boolean.toString(isIdKey) });
	}

	public String saveAsString()
	{
		try {
			JSONStringer w = new JSONStringer();
			w.object();
			for (Map.Entry<String, Object> attribute : classAttributes.entrySet()) {
				w.key(attribute.getKey()).value(attribute.getValue());
			}
			w.key("fields").array();
			for (int i = 0; i < properties.size(); i++) {
				FOIFieldMetadata fmd = properties.get(i);
				w.object();
				w.key("name").value(propertyNames.get(i));
				// Enums and collections need a nested type object, so they go through writeType; a
				// plain field writes its logical type as a sibling of "type" rather than nested
				// inside it.
				if (fmd.isEnum || fmd.collectionType != null) {
					w.key("type");
					writeType(w, fmd);
				} else {
					w.key("type").value(fmd.type);
					if (fmd.logicalType != null) {
						w.key("logicalType").value(fmd.logicalType);
					}
				}
				if (fmd.isIdentity) {
					w.key("identity").value("true");
				}
				w.endObject();
			}
			w.endArray();
			w.key("indexes").array();
			for (String[] index : indexes) {
				w.object();
				w.key("name").value(index[0]);
				w.key("properties").array();
				// Blank entries are dropped, so "a, b,," yields ["a","b"].
				for (String field : index[1].split(",")) {
					if (!field.trim().isEmpty()) {
						w.value(field.trim());
					}
				}
				w.endArray();
				w.key("type").value(index[2]);
				w.key("idkey").value(index[3]);
				w.endObject();
			}
			w.endArray();
			w.endObject();
			return w.toString();
		} catch (JSONException e) {
			throw new XEPException("Cannot write schema: " + e.getMessage());
		}
	}

	/**
	 * Write a type as a value: a plain type as its name, any other type as an object.
	 */
	private static void writeType(JSONStringer w, FOIFieldMetadata fmd)
	{
		if (fmd.isEnum) {
			w.object();
			w.key("type").value("enum");
			w.key("name").value(fmd.type);
			w.key("symbols").array();
			for (String symbol : fmd.additionalInfo) {
				w.value(symbol);
			}
			w.endArray();
			w.endObject();
		} else if (fmd.collectionType != null) {
			w.object();
			// Only the type "map" gets keys and values; any other collection, lists and sets
			// included, becomes an array with its dimension, e.g.
			// {"type":"array","items":...,"dimension":2}.
			if ("map".equals(fmd.type)) {
				w.key("type").value("map");
				w.key("keys");
				writeType(w, fmd.collectionType.keyMetadata);
				w.key("values");
				writeType(w, fmd.collectionType.valueMetadata);
			} else {
				w.key("type").value("array");
				w.key("items");
				writeType(w, fmd.collectionType.valueMetadata);
				w.key("dimension").value(fmd.collectionType.dimension);
			}
			w.endObject();
		} else if (fmd.logicalType != null) {
			w.object();
			w.key("type").value(fmd.type);
			w.key("logicalType").value(fmd.logicalType);
			w.endObject();
		} else {
			w.value(fmd.type);
		}
	}
}
