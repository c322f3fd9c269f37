/*
 * Holds the global name, SQL table, index count and shard settings of a record stored in its own
 * global, and fetches one stored object by id. fetch builds an empty instance and reads into it
 * each serial map's $LIST, taken from the node under the id, or under the id and the map's
 * subscript. It then restores the id fields from the id string.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.xep.EventPersister;

/**
 * A record stored in its own global, one node per serial map under each object's id.
 */
public class PersistentSchema extends RecordSchema {
	public final String global;
	public final String sqlTableName;
	public int indexCount;
	public int keyDegree;

	public int sharded;
	public KeySerialSchema shardKey;
	public String localClass;
	public String masterClass;
	public PersistentSchema localSchema;

	public PersistentSchema(SchemaName name, Boolean isFinal, String importTimestamp, String serverClassname,
			String signature, String superClasses, String global, int indexCount, ContainerFactory containerFactory,
			String containerType, AbstractSchema superSchema, String sqlTableName) {
		super(name, isFinal, importTimestamp, serverClassname, signature, superClasses, containerFactory,
				containerType, superSchema);
		this.global = global;
		this.indexCount = indexCount;
		this.sqlTableName = sqlTableName;
	}

	public void setShardInfo(int sharded, KeySerialSchema shardKey, String localClass, String masterClass,
			PersistentSchema localSchema) {
		this.sharded = sharded;
		this.shardKey = shardKey;
		this.localClass = localClass;
		this.masterClass = masterClass;
		this.localSchema = localSchema;
	}

	/**
	 * Reads the object stored under id, with its id key set back, or null if none is stored.
	 */
	public Object fetch(String id, EventPersister persister) {
		IRIS iris = IRIS.createIRIS(persister);
		Object object = newInstance();
		for (SerialSchema serialMap : serialMaps) {
			byte[] data = serialMap.subscript == null ? iris.getBytes(global, id)
					: iris.getBytes(global, id, serialMap.subscript);
			// A missing node for any serial map means nothing is stored under this id, so the
			// whole fetch yields null.
			if (data == null)
				return null;
			serialMap.read(new ListReader(data, data.length, null), persister, object);
		}
		if (idKey != null) {
			// Generated ids are counter values parsed as long; user keys are joined with "||", so
			// "7||x" splits into "7" and "x".
			if (idKey.isGenerated)
				idKey.readAndSetId(Long.parseLong(id), persister, object);
			else
				idKey.readAndSetId(id.split("\\|\\|"), persister, object);
		}
		return object;
	}
}
