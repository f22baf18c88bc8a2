/*
 * Converts between the script's byte pixel arrays and image files through Android Bitmaps. Pixels
 * are read and written as big-endian ints, so each pixel's bytes come in the order alpha, red,
 * green, blue. load returns the same layout that write expects, and both recycle their bitmap
 * before returning.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.AppUtils;
import com.opera.mini.Application;

/**
 * Image files for the script: pixels travel as 4 bytes each, the bytes of an ARGB colour from the
 * high byte down.
 */
public final class ImageTools {

    /** Writes the pixels of a width x height image to path as a PNG file. */
    public static void write(byte[] pixels, int width, int height, String path) {
        int[] colors = new int[width * height];
        // Only whole pixels are copied, and never more than the image holds. For example, a 2 x 2
        // image given 12 bytes takes 3 pixels and leaves the last one 0, fully transparent.
        ByteBuffer.wrap(pixels).asIntBuffer().get(colors, 0, Math.min(colors.length, pixels.length / 4));
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(path);
        File parent = file.getParentFile();
        // A bare file name has no parent, so no folder is made.
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On an I/O error the file is deleted, so no partial image stays behind.
            file.delete();
        } finally {
            AppUtils.closeQuietly(out);
            // Recycling frees the bitmap's pixel memory at once; the bitmap is not used after
            // this.
            bitmap.recycle();
        }
    }

    /**
     * The pixels of a region of the image file whose path the script passed as a string
     * reference; null when the file can't be decoded or the region falls outside it.
     */
    public static byte[] load(int pathRef, int x, int y, int width, int height) {
        BreamVM vm = Application.breamVm;
        // The script passes a string reference, which the VM turns into the path.
        Bitmap bitmap = BitmapFactory.decodeFile(vm.loadString(pathRef));
        if (bitmap == null) {
            return null;
        }
        try {
            // Rejects regions that leave the image; for example, x 90 with width 20 on a
            // 100-pixel-wide image ends at 110.
            if (x < 0 || y < 0 || width <= 0 || height <= 0
                    || x + width > bitmap.getWidth() || y + height > bitmap.getHeight()) {
                return null;
            }
            int[] colors = new int[width * height];
            // The stride equals the width, so the rows land back to back in colors.
            bitmap.getPixels(colors, 0, width, x, y, width, height);
            ByteBuffer bytes = ByteBuffer.allocate(colors.length * 4);
            // The int view writes through to the byte array in big-endian order.
            bytes.asIntBuffer().put(colors);
            return bytes.array();
        } finally {
            bitmap.recycle();
        }
    }
}
