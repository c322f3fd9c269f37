package com.cyvodex.xep;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.metadata.KeySerialSchema;
import com.cyvodex.xep.metadata.PersistentSchema;
import com.cyvodex.xep.metadata.SerialSchema;

/**
 * Stores and fetches events through a persistent schema: the work that the write and fetch tasks run.
 */
public abstract class AbstractEvent {
	protected final EventPersister persister;
	protected final PersistentSchema schema;

	// the ids being fetched, and the objects read for them
	protected Object[] fetchIds;
	protected Object[] fetched;

	protected AbstractEvent(EventPersister persister, PersistentSchema schema) {
		this.persister = persister;
		this.schema = schema;
	}

	/**
	 * Stores data[start..end): each object under its user key, or under a new id from the global's counter.
	 */
	public void runWriteTask(Object[] data, PersistentSchema schema, int start, int end) throws InterruptedException {
		IRIS iris = IRIS.createIRIS(persister);
		KeySerialSchema key = schema.idKey;
		for (int i = start; i < end; i++) {
			Object object = data[i];
			Object[] idValues = key == null ? null : key.getKeyValues(object);
			String id;
			if (idValues != null) {
				id = key.keyToString(idValues);
			} else if (key != null && !key.isGenerated) {
				throw new XEPException(String.format("Cannot store an object of class %s: its id (%s) is null.",
						schema.name.getFull(), String.join(",", key.getKeyFieldNames())));
			} else {
				long newId = iris.increment(1, schema.global);
				if (key != null)
					key.readAndSetId(newId, persister, object);
				id = Long.toString(newId);
			}
			for (SerialSchema serialMap : schema.serialMaps) {
				ListWriter vList = persister.getListWriter();
				serialMap.write(object, vList, persister);
				if (serialMap.subscript == null)
					iris.set(vList.getData(), schema.global, id);
				else
					iris.set(vList.getData(), schema.global, id, serialMap.subscript);
				persister.recycleListWriter(vList);
			}
		}
	}

	/**
	 * Fetches the objects stored under fetchIds[start..end) into the same positions of fetched.
	 */
	public void runBulkFetchTask(PersistentSchema schema, int start, int end) {
		for (int i = start; i < end; i++)
			fetched[i] = schema.fetch(fetchIds[i].toString(), persister);
	}
}
