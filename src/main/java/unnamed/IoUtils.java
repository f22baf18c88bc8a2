/*
 * Moves bytes between streams and files, parses numbers with a fallback default, and rescales an
 * encoded image into PNG bytes. writeToFile opens the file and leaves the byte transfer to copy,
 * closing only the stream it opened. readString builds on readBytes, so both return null on the
 * same read failures. The parse helpers and scaleToPng report failure through a default or a null
 * rather than an exception, and every stream passed in stays open for its caller to close.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream, parsing and bitmap helpers.
 */
public final class IoUtils {
    /**
     * Closes the file stream afterwards but leaves the input stream open for the caller.
     */
    public static void writeToFile(InputStream input, File file) throws IOException {
        // Kept null until the file opens, so the finally block skips close when the
        // FileOutputStream constructor itself throws, for example on a missing directory.
        OutputStream output = null;
        
        try {
            output = new FileOutputStream(file);
            // An IOException from copy still passes through the finally block, so the file handle
            // is released before the exception reaches the caller.
            copy(input, output);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }
    
    /**
     * Copies until end of stream and flushes; neither stream is closed here.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {        
        // The fixed 4096-byte buffer bounds memory whatever the stream's length; a 10000-byte
        // stream takes at least three reads, such as 4096, 4096 and 1808 bytes.
        byte[] buffer = new byte[4096];
        int length;
        
        // Only -1 marks end of stream; any other count, however short, is written as it came.
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        
        // Flushing pushes out bytes a buffered output may still hold, before writeToFile closes it
        // or the caller goes on writing.
        output.flush();
    }
    
    /**
     * Reads the whole stream into memory; on a read error the partial data is dropped and null is
     * returned.
     */
    public static byte[] readBytes(InputStream input) {
        // The initial capacity matches the read buffer and grows as needed, so the whole stream
        // must fit in memory.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        byte[] result = null;
        
        try {
            int count;
            
            // result is assigned only after this loop reaches end of stream, so an IOException
            // part way through leaves it null.
            while ((count = input.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, count);
            }
            
            result = outputStream.toByteArray();
        } catch (IOException ignore) {}
        
        return result;
    }
    
    /**
     * Reads the whole stream as text in the given charset; on a read error null is returned.
     */
    public static String readString(InputStream input, Charset charset) {
        byte[] bytes = readBytes(input);
        // A null from readBytes passes straight through, so a read failure and its null look the
        // same to every caller of either method.
        return bytes == null ? null : new String(bytes, charset);
    }
    
    /**
     * Null, empty or malformed text, or a value outside the int range, all give the default.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or malformed text and
            // for overflow, all caught here; "2147483648" is one past Integer.MAX_VALUE and gives
            // the default.
            return Integer.parseInt(text);
        } catch (Exception ignore) {}
        
        return defaultValue;
    }
    
    /**
     * Same rule as the int version, for the long range.
     */
    public static long parseLongOrDefault(String text, long defaultValue) {
        try {
            // For example "9223372036854775808", one past Long.MAX_VALUE, gives the default, while
            // a leading "+" or "-" parses normally.
            return Long.parseLong(text);
        } catch (Exception ignore) {}
        
        return defaultValue;
    }
    
    /**
     * Returns null when decoding or PNG compression fails; the quality of 100 has no effect since
     * PNG is lossless.
     */
    public static ByteArrayOutputStream scaleToPng(InputStream input, int width, int height) {
        ByteArrayOutputStream result = null;
        // decodeStream returns null for data it cannot decode, which skips everything below and
        // returns null.
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        
        if (bitmap != null) {
            // The last argument turns on filtering for smoother scaling.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            // On success the ByteArrayOutputStream itself is returned, so callers take the bytes
            // with toByteArray or writeTo.
            if (scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                result = output;
                
                // createScaledBitmap may return the source bitmap itself when the size already
                // matches, so the isRecycled checks stop the same bitmap from being recycled
                // twice.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
            }
        }
        
        return result;
    }
}
