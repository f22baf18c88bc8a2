/*
 * Builds a sorted snapshot of one directory and hands its entries out through a cursor. The
 * directory is listed through Application.fileStore, or the mounted file roots are listed when the
 * URL is a bare root. Each entry is an Object[] of full URL, Integer flags, display name and null.
 * Directories come first, then files, and insertSorted orders each group case-insensitively.
 */
package com.opera.mini;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class FileListing {
   private String url;
   private String pattern;
   private Vector entries;
   private int position = 0;
   private FileConnection connection;
   private FileSystem fileSystem;
   private Enumeration names;

   public FileListing(FileSystem fileSystem, String url, String pattern) {
      url = FileSystem.normalizeUrl(url);
      this.fileSystem = fileSystem;
      this.url = url;
      this.pattern = pattern;
      this.load();
   }

   private void load() {
      this.position = 0;
      if (!this.url.endsWith("/")) {
         this.url = this.url + "/";
      }

      // A bare file root URL has no directory to open, so the mounted roots are listed instead.
      if (!this.url.equals("file:///") && !this.url.equals("file://localhost/")) {
         try {
            this.connection = Application.fileStore.openConnection(this.url, false, 1);
            this.names = this.connection.list(this.pattern);
         } catch (IOException e) {
            // A failed open or list leaves names null, so entries stays null and hasNext reports
            // false.
            ;
         } finally {
            AppUtils.closeQuietly(this.connection);
         }

         if (this.names != null) {
            this.entries = new Vector();
            Vector directories = new Vector();

            while (this.names.hasMoreElements()) {
               String name = (String)this.names.nextElement();
               // Every listed entry gets flags 3, and a trailing slash adds bit 4, so a directory
               // such as "docs/" gets 7.
               int flags = 3;
               if (name.endsWith("/")) {
                  flags |= 4;
               }

               Object[] entry = new Object[]{this.url + name, new Integer(flags), name, null};
               insertSorted((flags & 4) == 0 ? this.entries : directories, entry);
            }

            // directories first, then files
            for(int i = 0; i < this.entries.size(); ++i) {
               directories.addElement(this.entries.elementAt(i));
            }

            this.entries = directories;
         }
      } else {
         this.loadRoots();
      }

   }

   private void loadRoots() {
      this.entries = new Vector();
      FileRoot[] roots = this.fileSystem.getFileRoots();

      for(int i = 0; i < roots.length; ++i) {
         if (roots[i] != null) {
            Object[] entry = new Object[]{roots[i].getPath(), new Integer(7), roots[i].getName(), null};
            insertSorted(this.entries, entry);
         }
      }

   }

   public final boolean hasNext() {
      return this.entries != null && this.position < this.entries.size();
   }

   public final Object[] next() {
      return !this.hasNext() ? null : (Object[])this.entries.elementAt(this.position++);
   }

   // keeps the vector ordered by the case-insensitive entry name
   private static void insertSorted(Vector vector, Object entry) {
      // Ties go after existing equal names. Inserting "b" into [a, c] starts at index 1, stops
      // because "b" is not below "a", and lands at 1; inserting another "C" is appended.
      String name = ((String)((Object[])entry)[2]).toLowerCase();
      int index = vector.size() - 1;
      if (index >= 0 && name.compareTo(((String)((Object[])vector.lastElement())[2]).toLowerCase()) < 0) {
         while(index > 0 && name.compareTo(((String)((Object[])vector.elementAt(index - 1))[2]).toLowerCase()) < 0) {
            --index;
         }

         vector.insertElementAt(entry, index);
      } else {
         vector.addElement(entry);
      }
   }

   public final void reset() {
      // After reset, hasNext is false until a new listing is built, and the cursor is not rewound.
      this.entries = null;
   }
}
