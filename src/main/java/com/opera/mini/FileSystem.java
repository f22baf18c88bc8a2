/*
 * Holds the client's storages and reads the names of its record files. The constructor makes this
 * object and the store the application's, then tells the store its storage changed. addDirectory
 * and addRoot collect distinct entries in the order they come, and getFileRoots returns them as a
 * fresh array. The static helpers parse the kind numbers out of record-file names and put "file:"
 * URLs into one form.
 */
package com.opera.mini;

import java.util.Vector;

/**
 * The file side of the client: the file store and its roots (the storages the user can browse
 * and save to), and the kinds of the client's own record files. Made by the platform's
 * getSettings; it becomes Application.fileSystem and its store Application.fileStore.
 */
public final class FileSystem implements BrowserSettings {
   /** Record files are named "r<primary>_<secondary>", for example "r3_12". */
   private static final String RECORD_PREFIX = "r";

   private final Vector roots = new Vector();
   private final Vector directories = new Vector();

   public FileSystem(FileStore store) {
      // Both globals are set before onStorageChanged runs, so anything that call reaches through
      // Application already sees this object and its store.
      Application.fileStore = store;
      Application.fileSystem = this;
      store.onStorageChanged();
   }

   /** Notes a storage directory; an empty path (no such storage) is skipped. */
   public final void addDirectory(String path) {
      // A path already noted is ignored, so each directory appears once, in the order it was first
      // added.
      if (path != null && path.length() > 0 && !directories.contains(path)) {
         directories.addElement(path);
      }
   }

   public final void addRoot(String name, String path) {
      // If a known root matches the path, the new one is dropped, so the first name given for a
      // path is the one kept.
      for (int i = 0; i < roots.size(); ++i) {
         if (((FileRoot) roots.elementAt(i)).matches(path)) {
            return;
         }
      }
      roots.addElement(new FileRoot(name, path));
   }

   public final FileRoot[] getFileRoots() {
      FileRoot[] result = new FileRoot[roots.size()];
      roots.copyInto(result);
      return result;
   }

   /** The primary kind of a record file, or 0 for any other file. */
   public static int getPrimaryType(String name) {
      // The primary kind is the number between the prefix and the first underscore. "r3_12" gives
      // 3. "r_5" gives 0 because the underscore must come after at least one digit position, and
      // "rx_1" gives 0 because "x" does not parse.
      int separator = name.indexOf('_');
      return name.startsWith(RECORD_PREFIX) && separator > RECORD_PREFIX.length()
            ? parseKind(name.substring(RECORD_PREFIX.length(), separator)) : 0;
   }

   /** The secondary kind of a record file, or 0 for any other file. */
   public final int getSecondaryType(String name) {
      // The secondary kind is read only when the primary kind is valid, and it takes everything
      // after the first underscore. "r3_12" gives 12, while "r3_1_2" gives 0 because "1_2" does
      // not parse.
      return getPrimaryType(name) == 0 ? 0 : parseKind(name.substring(name.indexOf('_') + 1));
   }

   private static int parseKind(String digits) {
      try {
         int kind = Integer.parseInt(digits);
         // Zero and negative numbers are reported as 0, the same as a name that is not a record
         // file.
         return kind > 0 ? kind : 0;
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   /** "file:" URLs in the one form the listing uses: "file:///path". */
   public static String normalizeUrl(String url) {
      if (url.startsWith("file:///") || url.startsWith("file://localhost/")) {
         return url;
      }
      if (url.startsWith("file://")) {
         return "file:///" + url.substring(7);
      }
      if (url.startsWith("file:")) {
         url = url.substring(5);
      }
      return "file://" + (url.startsWith("/") ? "" : "/") + url;
   }
}
