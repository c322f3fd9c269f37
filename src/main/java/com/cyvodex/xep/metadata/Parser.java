package com.cyvodex.xep.metadata;

import com.cyvodex.xep.XEPException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONParserConfiguration;
import org.json.JSONTokener;

/**
 * Parses schema JSON into a tree of MetaDataItems; malformed JSON throws XEPException.
 */
public class Parser
{
	public MetaDataItem topNode;

	private Parser(MetaDataItem topNode)
	{
		this.topNode = topNode;
	}

	public static Parser parse(String json)
	{
		try {
			// strict mode also rejects text after the top object
			JSONObject object = new JSONObject(new JSONTokener(json), new JSONParserConfiguration().withStrictMode(true));
			return new Parser(fromObject(object));
		} catch (JSONException e) {
			throw new XEPException("Malformed JSON: " + e.getMessage());
		}
	}

	private static MetaDataItem fromObject(JSONObject object)
	{
		MetaDataItem mdi = new MetaDataItem();
		for (String key : object.keySet()) {
			Object value = object.get(key);
			if (value instanceof JSONObject) {
				mdi.links.put(key, fromObject((JSONObject) value));
			} else if (value instanceof JSONArray) {
				mdi.links.put(key, fromArray((JSONArray) value));
			} else if (value != JSONObject.NULL) {
				mdi.info.put(key, value.toString());
			}
		}
		return mdi;
	}

	private static MetaDataItem fromArray(JSONArray array)
	{
		MetaDataItem mdi = new MetaDataItem();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONObject) {
				mdi.arrayOfMDI.add(fromObject((JSONObject) value));
			} else if (value instanceof JSONArray) {
				mdi.arrayOfMDI.add(fromArray((JSONArray) value));
			} else if (value != JSONObject.NULL) {
				mdi.arrayOfItems.add(value.toString());
			}
		}
		return mdi;
	}

	/**
	 * One JSON object or array: scalars in info, objects and arrays in links,
	 * an array's objects in arrayOfMDI and its scalars in arrayOfItems.
	 */
	public static class MetaDataItem
	{
		public HashMap<String, String> info = new HashMap<String, String>();
		public HashMap<String, MetaDataItem> links = new HashMap<String, MetaDataItem>();
		public ArrayList<MetaDataItem> arrayOfMDI = new ArrayList<MetaDataItem>();
		public ArrayList<String> arrayOfItems = new ArrayList<String>();
	}
}
