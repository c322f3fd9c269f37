/*
 * Wraps one write of a slice of the data array as a Runnable; run hands the stored array, schema
 * and start and end offsets, unchanged, to runWriteTask.
 */
package com.cyvodex.xep.internal.task;

import com.cyvodex.xep.AbstractEvent;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.metadata.PersistentSchema;

public class WriteTask implements Runnable {
	private final int startOffset;
	private final int endOffset;
	private final Object[] data;
	private final AbstractEvent event;
	private final PersistentSchema schema;

	public WriteTask(AbstractEvent abstractEvent, PersistentSchema schema, Object[] data, int start, int end) {
		this.event = abstractEvent;
		this.schema = schema;
		this.data = data;
		this.startOffset = start;
		this.endOffset = end;
	}

	@Override
	public void run() {
		try {
			event.runWriteTask(data, schema, startOffset, endOffset);
		} catch (InterruptedException ex) {
			// Runnable.run cannot throw checked exceptions, so an interruption during the write is
			// rethrown wrapped in XEPException, which must therefore be unchecked.
			throw new XEPException(ex);
		}
	}
}
