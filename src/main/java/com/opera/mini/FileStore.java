/*
 * Storage operations addressed by URL: existence, deletion, directory creation, whole-file reads
 * and writes, sizes and timestamps, and opening FileConnection handles with a create flag and
 * mode.
 */
package com.opera.mini;

import java.io.IOException;

public interface FileStore {
   boolean delete(String url);

   boolean exists(String url);

   int writeFile(byte[] data, String fileName);

   FileConnection openConnection(String url, boolean create, int mode) throws IOException;

   String getDownloadPath(FileRoot root);

   void onStorageChanged();

   boolean mkdirs(String url);

   long getFileSize(String url);

   String getRootPath();

   byte[] readFile(String url);

   long getLastModified(String url);

   int[] getStorageSizes();
}
