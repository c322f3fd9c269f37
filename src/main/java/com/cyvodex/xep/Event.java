package com.cyvodex.xep;

import com.cyvodex.xep.internal.task.BulkFetchTask;
import com.cyvodex.xep.internal.task.WriteTask;
import com.cyvodex.xep.metadata.PersistentSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

/**
 * Stores and fetches the events of one persistent schema, splitting the work into tasks that run on several threads.
 */
public class Event extends AbstractEvent {
	private static final int THREADS = 4;

	public Event(EventPersister persister, PersistentSchema schema) {
		super(persister, schema);
	}

	/**
	 * Stores the objects (or Object[] rows, for a schema mapped onto columns).
	 */
	public void store(Object[] objects) {
		runTasks(objects.length, (start, end) -> new WriteTask(this, schema, objects, start, end));
	}

	/**
	 * Fetches the objects stored under the ids ("a||b" for a compound key), in the order of the ids,
	 * null where none is stored.
	 */
	public synchronized Object[] fetch(Object[] ids) {
		fetchIds = ids;
		fetched = new Object[ids.length];
		runTasks(ids.length, (start, end) -> new BulkFetchTask(this, schema, start, end));
		return fetched;
	}

	// runs a task for each slice of [0, count) on the threads and waits for all of them
	private void runTasks(int count, BiFunction<Integer, Integer, Runnable> task) {
		ExecutorService threads = Executors.newFixedThreadPool(THREADS);
		try {
			List<Future<?>> futures = new ArrayList<>();
			int slice = Math.max(1, (count + THREADS - 1) / THREADS);
			for (int start = 0; start < count; start += slice)
				futures.add(threads.submit(task.apply(start, Math.min(count, start + slice))));
			for (Future<?> future : futures)
				future.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof XEPException ? (XEPException) e.getCause() : new XEPException(e.getCause());
		} catch (InterruptedException e) {
			throw new XEPException(e);
		} finally {
			threads.shutdown();
		}
	}
}
