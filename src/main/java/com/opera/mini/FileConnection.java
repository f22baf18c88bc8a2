/*
 * Handle to one file or directory with streams, permission and size queries and filtered listing;
 * FileListing and FileRoot close each handle after use.
 */
package com.opera.mini;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileConnection extends Closeable {
   boolean canWrite();

   void close();

   InputStream openInputStream() throws FileNotFoundException;

   OutputStream openOutputStream(long offset) throws IOException;

   Enumeration list(String filter);

   String getPath();

   boolean canRead();

   long fileSize();
}
