/*
 * Wraps one bulk fetch over the index range from start to end as a Runnable so it can run on
 * another thread; run passes the stored event, schema and bounds unchanged to runBulkFetchTask.
 */
package com.cyvodex.xep.internal.task;

import com.cyvodex.xep.AbstractEvent;
import com.cyvodex.xep.metadata.PersistentSchema;

public final class BulkFetchTask implements Runnable {

	private final int start, end;
	private final AbstractEvent abstractEvent;
	private final PersistentSchema schema;

	public BulkFetchTask(AbstractEvent abstractEvent, PersistentSchema schema, int start, int end) {
		this.start = start;
		this.end = end;
		this.abstractEvent = abstractEvent;
		this.schema = schema;
	}

	@Override
	public void run() {
		abstractEvent.runBulkFetchTask(schema, start, end);
	}
}
