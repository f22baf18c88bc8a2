package com.opera.mini;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A connection the platform opens. Methods that touch the connection declare IOException;
 * getHeader does not.
 */
public interface DataStore {
    public String getHeader(final String name);

    public void close() throws IOException;

    public void setRequestHeader(final String name, final String value)
            throws IOException;

    public DataOutputStream openOutput() throws IOException;

    public int readInt() throws IOException;

    public DataInputStream openInput() throws IOException;
}
