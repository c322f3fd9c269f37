package com.cyvodex.xep.internal.task;

import com.cyvodex.xep.Event;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.internal.ClassInfo;

/**
 * A task to serialize a range of events in bulk.
 */
public final class SerializeTask implements Runnable {
    private final Event event;
    private final int startOffset;
    private final int endOffset;
    private final ClassInfo classInfo;
    private final Object[] data;    
    
    /**
     * Constructs a SerializeTask <p>
     */
    public SerializeTask(Event event, ClassInfo classInfo, Object[] data, 
            int startOffset, int endOffset) {
        this.event = event;
        this.classInfo = classInfo;
        // Kept by reference, not copied; the caller must not change the array before the task has
        // run.
        this.data = data;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * Serializes the events between startOffset and endOffset.
     */
    @Override
    public void run() {
        try {
            // Only InterruptedException is wrapped; unchecked exceptions from the call propagate
            // as they are, not as XEPException.
            event.runSerializeTask(data, classInfo, startOffset, endOffset);
        } catch (InterruptedException ex) {
            throw new XEPException(ex);
        }
    }
}
