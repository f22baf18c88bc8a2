package com.opera.mini.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.opera.mini.AppUtils;
import com.opera.mini.Application;
import com.opera.mini.FileConnection;
import com.opera.mini.FileRoot;
import com.opera.mini.FileStore;
import com.opera.mini.FileSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import unnamed.FileUtils;

public final class AndroidFileStore
        implements MediaScannerConnection.MediaScannerConnectionClient, FileStore {
    /**
     * Application context taken from MainActivity.instance, so that activity must exist before the
     * first store is built.
     */
    private Context context;
    /**
     * Shared with FileHandle.close, which scans a file through it only once it reports connected.
     */
    static MediaScannerConnection scanner;

    AndroidFileStore() {
        context = MainActivity.instance.getApplicationContext();
        // Only the first instance creates and connects the scanner and registers itself as the
        // client; later instances reuse it.
        if (scanner == null) {
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }
    }

    /**
     * The connection and scan callbacks need no action, because FileHandle checks isConnected
     * itself before each scan.
     */
    @Override
    public void onMediaScannerConnected() {
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
    }

    /**
     * With create set, an existing file is deleted first and a new empty one is made, so its old
     * content is lost. Bit 1 of access requires a readable file and bit 2 a writable one, and each
     * failed check throws an IOException with no message. Example: access 3 on a read-only file
     * passes the bit 1 check and then throws at the bit 2 check.
     */
    @Override
    public FileConnection openConnection(String rootUrl, boolean create, int access)
            throws IOException {
        File file = new File(normalizePath(rootUrl));

        if (create) {
            if (file.exists()) {
                file.delete();
            }

            if (!file.createNewFile()) {
                throw new IOException();
            }
        }

        if (((access & 1) != 0)
                && !file.canRead()) {
            throw new IOException();
        }

        if (((access & 2) != 0)
                && !file.canWrite()) {
            throw new IOException();
        }

        return new FileHandle(this, file);
    }

    @Override
    public boolean exists(String rootUrl) {
        File file = new File(normalizePath(rootUrl));
        return file.exists();
    }

    @Override
    public long getFileSize(String rootUrl) {
        File file = new File(normalizePath(rootUrl));
        return file.length();
    }

    @Override
    public long getLastModified(String rootUrl) {
        try {
            StatFs stat = new StatFs(normalizePath(rootUrl));
            return (long) stat.getAvailableBlocks()
                    * (long) stat.getBlockSize();
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Reads the contents of specified file.
     *
     * @param fileName name of the file
     * @return data contained in the file
     */
    @Override
    public byte[] readFile(final String fileName) {
        // Only the last path segment is used, so "a/b/cache" and "cache" name the same private
        // file.
        final String baseFileName = fileName(fileName);
        byte[] data = null;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(
                    context.openFileInput(baseFileName));
            // Data is returned only when the first four bytes match the marker that writeFile
            // writes. Any other file gives null.
            if (stream.readInt() == 0x2d35510) {
                final byte[] rawLength = new byte[3];
                for (int i = 0; i < rawLength.length; ++i) {
                    rawLength[i] = stream.readByte();
                }
                // The three bytes form a big-endian 24-bit length. For example, 0x01, 0x11 and
                // 0x70 decode to 65536 + 4352 + 112 = 70000.
                final int dataSize = (rawLength[0] & 0xff) << 16
                        | (rawLength[1] & 0xff) << 8 | (rawLength[2] & 0xff);
                data = new byte[dataSize];
                // Reads in chunks of at most 1024 bytes until the array is full. A stream that
                // ends early throws EOFException, which the catch below turns into a null result.
                for (int offset = 0; offset < data.length;) {
                    final int b = stream.read(data, offset,
                            Math.min(1024, data.length - offset));
                    if (b < 0) {
                        throw new EOFException();
                    }
                    offset += b;
                }
            }
        } catch (IOException e) {
            // A missing file also ends here, because openFileInput throws FileNotFoundException,
            // which is an IOException.
            data = null;
        } finally {
            AppUtils.closeQuietly(stream);
        }
        return data;
    }

    /**
     * Writes data to a file.
     *
     * @param data data to write to the file
     * @param fileName name of the file to write to
     * @return status of the write operation: 0 on success, 1 on failure,
     *         2 if a SecurityException was raised
     */
    @Override
    public int writeFile(final byte[] data, final String fileName) {
        final String baseFileName = fileName(fileName);
        int result = 0;

        DataOutputStream stream = null;
        try {
            // A null array writes nothing and still reports 0.
            if (data != null) {
                stream = new DataOutputStream(
                        context.openFileOutput(baseFileName, Context.MODE_PRIVATE));
                // Header read back by readFile: the marker int, then the length in three bytes.
                // writeByte keeps the low 8 bits of length>>16 and writeShort keeps the low 16
                // bits of length, so lengths above 16,777,215 lose their top bits.
                stream.writeInt(0x2d35510);
                stream.writeByte(data.length >> 16);
                stream.writeShort(data.length);
                stream.write(data);
                stream.flush();
            }
        } catch (Throwable e) {
            // A SecurityException leaves the file in place and returns 2. Any other failure
            // deletes the possibly partial file and returns 1.
            if (e instanceof SecurityException) {
                result = 2;
            } else {
                context.deleteFile(baseFileName);
                result = 1;
            }
        } finally {
            AppUtils.closeQuietly(stream);
        }
        return result;
    }

    @Override
    public boolean delete(String rootUrl) {
        File file = new File(normalizePath(rootUrl));
        // A path that does not exist counts as deleted and gives true.
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    @Override
    public boolean mkdirs(String rootUrl) {
        File file = new File(normalizePath(rootUrl));
        return file.mkdirs();
    }

    public static String normalizePath(String path) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        } else if (path.startsWith("file:")) {
            path = path.substring(5);
        }
        return path;
    }

    /**
     * Returns a filename that consisting of all the symbols after the last
     * slash.
     *
     * @param fileName fully qualified filename
     * @return filename without file path
     */
    private static String fileName(String fileName) {
        final int i = fileName.lastIndexOf('/');
        return i != -1 ? fileName.substring(i + 1) : fileName;
    }

    /**
     * Both candidate directories are registered on every call, but only one root is added. That
     * root is the primary external storage when its state is mounted; otherwise it is the
     * secondary mount, if that exists and is readable and writable.
     */
    @Override
    public void onStorageChanged() {
        final String internal = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        final String external = findExternalMount();
        Application.fileSystem.addDirectory(internal);
        Application.fileSystem.addDirectory(external);
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Application.fileSystem.addRoot(getStorageName(true), internal);
        } else {
            final File file = new File(external);
            if (file.exists() && file.canRead() && file.canWrite()) {
                Application.fileSystem.addRoot(getStorageName(false), external);
            }
        }
    }

    /**
     * Reads vold.fstab, or the vold file when that is absent. Returns the mount point of the first
     * "dev_mount" line whose third field, cut at any colon, neither contains "usb" nor equals the
     * primary storage path (case ignored). For "dev_mount ext /mnt/ext_sd:2 auto" the result is
     * "/mnt/ext_sd". A missing file or no matching line gives an empty string.
     */
    private static String findExternalMount() {
        final File fstab = new File(Environment.getRootDirectory()
                .getAbsolutePath() + "/etc/vold.fstab");
        final File file;
        if (fstab.exists()) {
            file = fstab;
        } else {
            file = new File(Environment.getRootDirectory().getAbsolutePath()
                    + "/etc/vold");
        }
        Scanner s = null;
        try {
            s = new Scanner(file);
            String line;
            String[] words;
            String path;
            while (s.hasNext()) {
                line = s.nextLine().trim();
                if (line.startsWith("dev_mount")) {
                    words = line.split("\\s+");
                    if (words != null && words.length >= 3) {
                        path = words[2];
                        if (path.contains(":")) {
                            path = path.substring(0, path.indexOf(':'));
                        }
                        if (!path.contains("usb")
                                && !path.equalsIgnoreCase(Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath())) {
                            return path;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return "";
    }

    /**
     * Returns "SD Card" when internal equals a device flag, and the other label otherwise. The
     * flag is true below SDK 9, is Api9Utils.isTablet() on SDK 9 and 10, and from SDK 11 is
     * isTablet() combined with not DeviceUtils.isLarge(). Example: on SDK 8, internal true gives
     * "SD Card" and internal false gives the other label.
     */
    private static String getStorageName(boolean internal) {
        return internal == (OupengUtils.getSdkVersion() >= 9 ? ((OupengUtils
                .getSdkVersion()) < 11 ? Api9Utils.isTablet() : (Api9Utils
                .isTablet() && !DeviceUtils.isLarge())) : true) ? "SD Card"
                : "内部存储";
    }

    /**
     * Without a writable root, the folder is "download" under the external storage directory on
     * SDK 8 and later, or StorageLocator's default directory before that. It returns null only
     * when storage is mounted but FileUtils.isUsable rejects the folder; unmounted storage returns
     * the path unchecked. With a writable root, the folder is "Download" under the root's
     * normalized path, created if missing.
     */
    @Override
    public String getDownloadPath(FileRoot fileRoot) {
        File destFolder = null;
        if (fileRoot == null || !fileRoot.canWrite()) {
            if (OupengUtils.getSdkVersion() >= 8) {
                File sdcardFile = Environment.getExternalStorageDirectory();
                destFolder = new File(sdcardFile, "download");
            } else {
                destFolder = StorageLocator.getDefaultDirectory();
            }
            String sdcardState = Environment.getExternalStorageState();
            if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                if (!FileUtils.isUsable(destFolder)) {
                    return null;
                } else {
                    return destFolder.getAbsolutePath();
                }
            }
            return destFolder.getAbsolutePath();
        } else {
            String downloadPath = normalizePath(fileRoot.getPath());
            destFolder = new File(downloadPath, "Download");
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            return destFolder.getAbsolutePath();
        }
    }

    @Override
    public String getRootPath() {
    	return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Makes two passes over the private files. The first pass counts two slots for each file whose
     * primary and secondary types are both non-zero, and the second fills the array from the end
     * backwards. For matching files A then B in four slots, A sets sizes[3]=type1 and
     * sizes[2]=type2, and B sets sizes[1] and sizes[0]. Both passes must classify every file the
     * same way.
     */
    @Override
    public int[] getStorageSizes() {
        String[] files = context.fileList();
        int length = 0;
        for (int i = 0; i < files.length; i++) {
            int type1 = FileSystem.getPrimaryType(files[i]);
            if (type1 == 0) {
                continue;
            }
            int type2 = Application.fileSystem.getSecondaryType(files[i]);
            if (type2 == 0) {
                continue;
            }
            length += 2;
        }
        int[] sizes = new int[length];
        for (int i = 0; i < files.length; i++) {
            int type1 = FileSystem.getPrimaryType(files[i]);
            if (type1 == 0) {
                continue;
            }
            int type2 = Application.fileSystem.getSecondaryType(files[i]);
            if (type2 == 0) {
                continue;
            }
            sizes[--length] = type1;
            sizes[--length] = type2;
        }
        return sizes;
    }
}
