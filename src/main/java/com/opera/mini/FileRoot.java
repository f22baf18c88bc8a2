/*
 * Names a storage root and keeps its path as a file URL. Read and write checks open a connection
 * through Application.fileStore and close it afterwards.
 */
package com.opera.mini;

import java.io.IOException;

public final class FileRoot {
   private String name;
   private String path;

   public FileRoot(String name, String path) {
      this.name = name;
      this.path = normalizePath(path);
   }

   public final String getName() {
      return this.name;
   }

   public final String getPath() {
      return this.path;
   }

   public final boolean matches(String path) {
      return this.path != null && path != null ? this.path.equals(normalizePath(path)) : this.path == null && path == null;
   }

   private static String normalizePath(String path) {
      if (!path.startsWith("file://")) {
         if (!path.startsWith("/")) {
            path = "/" + path;
         }

         path = "file://" + path;
      }

      return path;
   }

   public final boolean canRead() {
      FileConnection connection = null;

      try {
         connection = Application.fileStore.openConnection(this.path, false, 1);
         return connection.canRead();
      } catch (IOException e) {
         return false;
      } finally {
         AppUtils.closeQuietly(connection);
      }
   }

   /**
    * Opens with mode 2 and reports whether the root can be written. A failed open means false.
    */
   public final boolean canWrite() {
      FileConnection connection = null;

      try {
         connection = Application.fileStore.openConnection(this.path, false, 2);
         return connection.canWrite();
      } catch (IOException e) {
         return false;
      } finally {
         AppUtils.closeQuietly(connection);
      }
   }
}
