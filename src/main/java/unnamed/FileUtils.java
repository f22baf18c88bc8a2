/*
 * Static file helpers that turn I/O failures into null or false instead of exceptions. The string
 * helpers go through the byte helpers, so they share the same failure rules, and every stream is
 * closed in a finally block.
 */
package unnamed;

import com.opera.mini.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * File helpers. Reads give null and writes give false when the file cannot be read or written.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Creates the directory and any missing parents; an existing directory is left as it is.
     */
    public static void ensureDirectory(File dir) {
        // A path that exists as a plain file is not a directory, so mkdirs is tried and fails,
        // which leaves isUsable false.
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * True when the directory exists, or can be made, and can be written to.
     */
    public static boolean isUsable(File dir) {
        ensureDirectory(dir);
        // Checked after ensureDirectory, because mkdirs can fail without reporting it.
        return dir.isDirectory() && dir.canWrite();
    }

    public static byte[] read(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Any read error gives null, and the stream is closed either way.
            return IoUtils.readBytes(in);
        } catch (IOException e) {
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    /**
     * Replaces the file at path with data.
     */
    public static boolean writeFile(String path, byte[] data) {
        OutputStream out = null;
        try {
            // Opening truncates an existing file. A missing parent directory makes the open fail,
            // giving false.
            out = new FileOutputStream(path);
            out.write(data);
            out.close();
            // Cleared after a successful close, so the finally block closes the stream only when
            // writing failed.
            out = null;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            AppUtils.closeQuietly(out);
        }
    }

    public static String readString(File file, Charset charset) {
        byte[] data = read(file);
        return data == null ? null : new String(data, charset);
    }

    public static boolean writeString(String text, File file, Charset charset) {
        return writeFile(file.getPath(), text.getBytes(charset));
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file, so the recursion stops there. Delete results are
        // ignored, so a file that cannot be removed is left in place.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
