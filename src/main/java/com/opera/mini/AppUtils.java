/*
 * Static state and helpers that the whole client reads and calls directly: process-wide mode flags
 * set at startup, stream, thread and wait helpers, URL, text and rectangle checks, word and byte
 * conversion, and a search over sorted tables. A small usage record depends on call order:
 * initialize clears it, recordSize adds size classes, prepare and markChanged count changes to the
 * "mc" and "md" blocks, and getUsageCode combines both into one code. Font measuring goes through
 * the platform's font source.
 */
package com.opera.mini;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.Normalizer;

/**
 * Process-wide flags and small helpers shared by the browser core and the Android side.
 */
public final class AppUtils {
    /** Set by MainActivity at creation. */
    public static boolean isTablet;
    public static boolean touchMode;
    public static boolean keyboardMode;
    public static boolean isMainLaunch;

    /** Screen density in dots per inch, set when the activity reads its display metrics. */
    public static int densityDpi;

    public static boolean smallScreenMode;
    public static boolean sessionActive;
    public static boolean proxyMode;
    public static boolean checkKeyExpiry;
    public static boolean disableCache;
    public static int startupStage;

    /** Bit 1: failed downloads wait for the network to come back instead of failing. */
    public static int flags;

    /** The client id the server gave; null until one is known. */
    public static String clientId;

    private AppUtils() {
    }

    /**
     * Closes the stream or connection; null is allowed and a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            // Only IOException is swallowed; a RuntimeException from close still propagates.
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early.
     */
    public static void sleep(long millis) {
        // Thread.sleep clears the interrupt status when it throws, and it is not set again here,
        // whereas waitOn restores it.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The client id, or the given default while none is known.
     */
    public static String getClientId(String defaultValue) {
        return clientId != null ? clientId : defaultValue;
    }

    public static Object getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Runs the task on a new background thread.
     */
    public static void runAsync(Runnable task) {
        // Each call starts a new, unnamed thread with no pool; an exception from the task ends
        // only that thread.
        new Thread(task).start();
    }

    /**
     * Trims the URL and gives it "http://" when it names no scheme, for example "example.com/a"
     * becomes "http://example.com/a".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (colon <= 0 || (slash >= 0 && slash < colon)) {
            url = (url.startsWith("//") ? "http:" : "http://") + url;
        }
        return url;
    }

    /**
     * True when the rectangle (x1, y1, w1, h1) overlaps the rectangle (x2, y2, w2, h2); rectangles
     * that only touch do not overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // Example: (0,0,10,10) and (10,0,5,5) share only the edge x = 10, and 10 < 0 + 10 is
        // false, so they do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True for characters of right-to-left scripts such as Hebrew and Arabic.
     */
    public static boolean isRightToLeft(char c) {
        byte direction = Character.getDirectionality(c);
        // Only the strong classes R and AL count; Arabic-Indic digits have the class ARABIC_NUMBER
        // and give false.
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /** Big-endian bytes of the words. */
    static byte[] toBytes(int[] words) {
        byte[] out = new byte[words.length * 4];
        for (int i = 0; i < out.length; i++) {
            // Byte i is byte i % 4 of word i / 4, counted from the high end, so {0x01020304} gives
            // 1, 2, 3, 4.
            out[i] = (byte) (words[i / 4] >> (24 - 8 * (i % 4)));
        }
        return out;
    }

    /** The big-endian words of length bytes from offset. */
    static int[] toInts(byte[] data, int offset, int length) {
        // Trailing bytes that do not fill a whole word are ignored: length 6 gives one word from
        // the first four bytes.
        int[] words = new int[length / 4];
        for (int i = 0; i < words.length * 4; i++) {
            // The & 0xFF stops the sign of a byte such as 0x80 from spreading into the higher bits
            // of the word.
            words[i / 4] |= (data[offset + i] & 0xFF) << (24 - 8 * (i % 4));
        }
        return words;
    }

    /** A key-stream generator keyed from the first 32 bytes of key. */
    static CipherState createCipherState(byte[] key) {
        CipherState state = new CipherState();
        state.init(key, 0);
        return state;
    }

    /** Wakes the threads waiting on the object. */
    static void signal(Object target) {
        synchronized (target) {
            target.notifyAll();
        }
    }

    /** Waits on the object until signalled, at most millis (0: no limit). */
    static void waitOn(Object target, int millis) {
        synchronized (target) {
            try {
                // Object.wait can return without a signal, so callers must check their condition
                // again afterwards.
                target.wait(millis);
            } catch (InterruptedException e) {
                // The interrupt status is set again so the caller's thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Skips a table of count entries (a short id and an int size each). */
    static void readEntries(DataInputStream in, short count) throws IOException {
        // Each entry is 6 bytes. A count of zero or less reads nothing, and a stream that ends
        // early throws EOFException.
        for (int i = 0; i < count; i++) {
            in.readShort();
            in.readInt();
        }
    }

    /**
     * Binary search of key in the first column of count records of stride ints, sorted by key:
     * the record index holding it, or where it would go.
     */
    static int findIndex(int[] table, int count, int stride, int key) {
        int low = 0;
        int high = count;
        // Example with stride 2 and keys 3, 7, 9: key 8 gives mid 1 (7 < 8, low 2), then mid 2 (9
        // is not below 8, high 2), so the result is 2; key 7 gives 1.
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (table[mid * stride] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // The result is the first record whose key is not below key, between 0 and count; it is
        // count when every key is smaller.
        return low;
    }

    /** A transport request is going out: the network counts as in use. */
    static void prepareRequest(boolean ready) {
        // setNetworkReady calls onNetworkReady only when the value changes from false to true, so
        // repeated requests do not call it again.
        Application.instance.setNetworkReady(ready);
    }

    /** The index of the character in the text as drawn, where line breaks take no place. */
    public static int textOffset(String text, int index) {
        int offset = index;
        // Example: in "ab\ncd", index 4 ('d') has one line break before it, so the result is 3.
        for (int i = 0; i < index; i++) {
            if (text.charAt(i) == '\n') {
                offset--;
            }
        }
        return offset;
    }

    /** True for a character that compatibility normalization changes, such as a full-width letter. */
    public static boolean needsNormalization(char c) {
        // A full-width 'A' changes to a plain 'A' under NFKC, so it gives true; a plain ASCII
        // letter gives false.
        return !Normalizer.isNormalized(String.valueOf(c), Normalizer.Form.NFKC);
    }

    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /**
     * The client data blocks that go out with requests, by slot: "mc" at 0, "md" at 1. A block
     * holds its change count once prepared.
     */
    public static int[][] handlers = new int[2][];
    /**
     * One bit for each size class recorded since initialize.
     */
    private static int usage;

    private static int slot(String block) {
        // Every name other than "mc", null included, maps to slot 1.
        return "mc".equals(block) ? 0 : 1;
    }

    public static void prepare(String block) {
        // The count starts at zero; preparing a block again drops the changes counted so far.
        handlers[slot(block)] = new int[1];
    }

    /** Counts a change of a prepared block, which the usage code then reports. */
    public static void markChanged(String block) {
        int[] handler = handlers[slot(block)];
        // Changes to a block that was never prepared are not counted.
        if (handler != null) {
            handler[0]++;
        }
    }

    /** Starts a new usage record. */
    public static void initialize() {
        usage = 0;
    }

    /** Records that a size class, held within min..max, was used. */
    public static void recordSize(int sizeClass, int min, int max) {
        // The class is held within min..max before its bit is set: class 5 with range 0..2 sets
        // bit 2, which is value 4.
        usage |= 1 << Math.max(min, Math.min(max, sizeClass));
    }

    /** The size classes used (bits 0-2), with bit 3 and 4 for changed "mc" and "md" blocks. */
    public static int getUsageCode() {
        int code = usage;
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i] != null && handlers[i][0] > 0) {
                // Slot 0 adds 8 and slot 1 adds 16. A block counts only when it was prepared and
                // changed at least once.
                code |= 8 << i;
            }
        }
        return code;
    }

    /**
     * The platform's font for a font number as documents store it, in the font cache's key layout:
     * bits 1-2 style, 3-9 size, 10 and up type.
     */
    private static Font toFont(int font) {
        // Example: font 2146 gives type 2 (2146 >> 10), style 1 and size 12. Bit 0 is not used
        // here.
        return Application.platform.getFontSource().getFont(font >> 10, (font >> 1) & 3, (font >> 3) & 0x7f);
    }

    public static int fontHeight(int font) {
        return toFont(font).getHeight();
    }

    public static int stringWidth(int font, String text) {
        return toFont(font).measureString(text);
    }
}
