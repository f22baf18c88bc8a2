package com.opera.mini;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Methods that touch stored data declare IOException; resolve does not.
 */
public interface DataStore {
    public String resolve(final String paramString);

    public void clear() throws IOException;

    public void rename(final String paramString, final String paramString2)
            throws IOException;

    public DataOutputStream openOutput() throws IOException;

    public int readInt() throws IOException;

    public DataInputStream openInput() throws IOException;
}
