package com.cyvodex.xep.internal.task;

import com.cyvodex.xep.Event;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ClassInfo;

/**
 * A task to store events in bulk.
 */
public final class BulkStoreTask implements Runnable {
    private final Event event;
    private final int idKeyType;
    private final ClassInfo classInfo;
    private final int count;
    
    /**
     * Constructs a BulkStoreTask <p>
     */
    public BulkStoreTask(Event event, ClassInfo classInfo, int idKeyType, int count) {
        this.classInfo = classInfo;
        this.event = event;        
        this.idKeyType = idKeyType;
        this.count = count;
    }

    /**
     * Writes out events to storage <p>
     */
    @Override
    public void run() {
        try {
            // count is passed on unchecked, so zero or negative values reach Event as given.
            event.runBulkStoreTask(idKeyType, classInfo, count);
        } catch (Exception ex) {
            // run() cannot declare checked exceptions, so every failure, checked or not, is
            // rethrown wrapped in XEPException.
            throw new XEPException(ex);
        }
    }
}
