package com.cyvodex.xep.internal;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream extends java.io.ObjectOutputStream {
    
    public ObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
    
    /**
     * Writes no header, so the stream must be read with this package's ObjectInputStream.
     */
    protected void writeStreamHeader() throws IOException {
        //this is overriden here as header takes 4 bytes we don't need
    }
    
    
}
