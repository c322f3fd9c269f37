/*
 * Deserializes object streams that carry no serialization header, skipping straight to object
 * data.
 */
package com.cyvodex.xep.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class ObjectInputStream extends java.io.ObjectInputStream {
    
    public ObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
    
    /**
     * The inherited version reads and checks the magic number and version, throwing
     * StreamCorruptedException on headerless input.
     */
    protected void readStreamHeader() throws IOException, StreamCorruptedException {
        // no stream header is expected, matching ObjectOutputStream
    }
}
