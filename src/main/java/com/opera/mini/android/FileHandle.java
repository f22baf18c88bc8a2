/*
 * Wraps one File for AndroidFileStore.openConnection. It hands out at most one output stream and
 * one input stream, each opened on first request and reused until close. close flushes and closes
 * both. It then asks the store's shared media scanner to scan the file, if the file is regular,
 * its primary type is 0 and the scanner is connected. list returns child names, with a trailing
 * slash on directories.
 */
package com.opera.mini.android;

import com.opera.mini.FileConnection;
import com.opera.mini.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Vector;

public final class FileHandle implements FileConnection {

    private AndroidFileStore storage;
    private File file;
    private OutputStream output;
    private InputStream input;

    public FileHandle(AndroidFileStore storage, File file) {
        this.storage = storage;
        this.file = file;
    }

    /**
     * The "rw" mode creates a missing file and does not truncate it, so writes overwrite from the
     * offset onward. The offset matters only on the first call, because later calls return the
     * same stream.
     */
    @Override
    public final OutputStream openOutputStream(long fileOffset)
            throws IOException {

        if (output == null) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel();
            if (fileOffset != 0) {
                channel = channel.position(fileOffset);
            }
            output = Channels.newOutputStream(channel);
        }

        return output;
    }

    @Override
    public final InputStream openInputStream() throws FileNotFoundException {
        if (input == null) {
            input = new FileInputStream(file);
        }

        return input;
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public long fileSize() {
        return file.length();
    }

    @Override
    public boolean canRead() {
        return file.exists();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * The streams are set to null after closing, so a later open creates new ones. Any error,
     * including one during the scan, is dropped.
     */
    @Override
    public void close() {
        try {
            if (output != null) {
                output.flush();
                output.close();

                output = null;
            }

            if (input != null) {
                input.close();

                input = null;
            }
            
            // The output is flushed and closed before this point, so the scanner sees the finished
            // content.
            if (file.exists() && !file.isDirectory()) {
            	int fileType = FileSystem.getPrimaryType(file
                        .getName());
            	
            	if (fileType == 0) {
            		if (AndroidFileStore.scanner.isConnected()) {
            			AndroidFileStore.scanner.scanFile(file.getAbsolutePath(),
                                null);
            		}
            	}
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public Enumeration list(String filter) {
        File[] files = null;
        // A non-empty filter goes through WildcardFilenameFilter; a null or empty filter lists
        // every child.
        if ((filter != null) && (filter.length() > 0)) {
            files = file.listFiles(new WildcardFilenameFilter(filter));
        } else {
            files = file.listFiles();
        }

        Vector list = new Vector();
        // A regular file or an unreadable directory lists nothing.
        for (int k = 0; files != null && k < files.length; k++) {
            list.addElement(files[k].getName()
                    + (files[k].isDirectory() ? "/" : ""));
        }

        return list.elements();
    }
}
