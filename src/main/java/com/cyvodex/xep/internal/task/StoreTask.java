package com.cyvodex.xep.internal.task;

import com.cyvodex.xep.Event;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ClassInfo;

/**
 * A task to store events.
 */
public final class StoreTask implements Runnable {
    private final Event event;
    private final Object[] data;
    private final ClassInfo classInfo;
    
    /**
     * Constructs a StoreTask <p>
     */
    public StoreTask(Event event, ClassInfo classInfo, Object[] data) {
        this.classInfo = classInfo;
        this.event = event;
        // Stored by reference, not copied; the array must stay unchanged until run() finishes.
        this.data = data;
    }

    /**
     * Writes out the events to storage
     */
    @Override
    public void run() {
        try {
            event.runStoreTask(data, classInfo);
        } catch (Exception ex) {
            // Every exception, runtime ones included, is wrapped in XEPException because run()
            // cannot declare checked exceptions.
            throw new XEPException(ex);
        }
    }  
}
