/*
 * Reads a laid-out page from one byte array whose nodes are walked in order, each position stored
 * as an offset from the node before. stringOffset and nodeAfter step over a node's entries and
 * string to reach the next node, and every walk adds up the x and y offsets as it goes, so a
 * position is known only by walking from a node whose position is known. Form values the user
 * enters are kept in a separate table that overrides the node strings. Rendering is native and
 * skipped while suspended; downloadFile fetches a link into the file store.
 */
package com.opera.mini;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A page's document as the renderer lays it out: its nodes in document order, each a type byte,
 * x (ushort at +1) and y (short at +3) relative to the node before, width (ushort at +6), height
 * (short at +8), font (ushort at +15), a count byte at +17 and that many entries (type byte,
 * ushort length, payload), then the node's string (ushort length, UTF-8). Text nodes have type
 * 84. Values the user gives form nodes are kept apart from the page's data.
 */
public class Document {
    private static final int TEXT_NODE = 84;

    private final byte[] data;
    /** Pixels per hundred document units. */
    private final int zoom;
    /**
     * Keyed by node offset; a value here overrides the string in data.
     */
    private final Hashtable values = new Hashtable();
    private boolean suspended;

    public Document(byte[] data, int zoom) {
        this.data = data;
        this.zoom = zoom;
    }

    /** A suspended document keeps its data but is not rendered. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Renders the region into g; false when it did not finish. */
    public boolean render(Graphics g, int x, int y, int width, int height) {
        // A suspended document returns false without calling the native renderer.
        return !suspended && nativeRender(g, x, y, width, height);
    }

    private native boolean nativeRender(Graphics g, int x, int y, int width, int height);

    public int length() {
        return data.length;
    }

    public int readByte(int offset) {
        return data[offset] & 0xff;
    }

    public int readShort(int offset) {
        // Sign-extends: the bytes 0xFF 0xFE give -2, while readUnsignedShort gives 65534.
        return (short) readUnsignedShort(offset);
    }

    public int readUnsignedShort(int offset) {
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }

    public String readString(int offset) {
        try {
            // The ushort at offset is the length in bytes of the UTF-8 text that follows it, not a
            // count of characters.
            return new String(data, offset + 2, readUnsignedShort(offset), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public int toPixels(int units) {
        // Integer arithmetic truncates: at zoom 150, 7 units become 10 pixels (1050 / 100).
        return units * zoom / 100;
    }

    /** The offset of the node's string, after its entries. */
    private int stringOffset(int node) {
        // Entries start after the 18-byte fixed part, and each takes 3 header bytes plus its
        // payload; entries of 4 and 0 bytes put the string at node + 28.
        int pos = node + 18;
        for (int count = readByte(node + 17); count > 0; count--) {
            pos += 3 + readUnsignedShort(pos + 1);
        }
        return pos;
    }

    private int nodeAfter(int node) {
        int pos = stringOffset(node);
        // The string takes 2 length bytes plus its own bytes, so a 5-byte string puts the next
        // node 7 bytes after stringOffset.
        return pos + 2 + readUnsignedShort(pos);
    }

    /**
     * The first text node at or after offset, or -1; pos[0] and pos[1] take on the x and y of
     * every node passed on the way.
     */
    public int nextTextElement(int offset, int[] pos) {
        // pos must already hold the position of the node before offset (zeros when offset is 0),
        // because the node at offset adds its own offsets too.
        for (int node = offset; node < data.length; node = nodeAfter(node)) {
            pos[0] += readUnsignedShort(node + 1);
            pos[1] += readShort(node + 3);
            if (readByte(node) == TEXT_NODE) {
                return node;
            }
        }
        return -1;
    }

    /** The node after the one at offset, which lies at x, y; null after the last. */
    public DocumentNode nextNode(int offset, int x, int y) {
        int next = nodeAfter(offset);
        // The next node's position is the given x and y plus its own offsets.
        return next >= data.length ? null
                : new DocumentNode(this, next, x + readUnsignedShort(next + 1), y + readShort(next + 3));
    }

    /** The node before the one at offset, null for the first. */
    public DocumentNode previousNode(int offset) {
        int[] pos = new int[2];
        int previous = -1;
        int[] previousPos = new int[2];
        // Positions are relative, so the walk always starts at node 0. With nodes at 0, 30 and 60,
        // offset 45 gives the node at 30, which contains it.
        for (int node = 0; node < offset; node = nodeAfter(node)) {
            pos[0] += readUnsignedShort(node + 1);
            pos[1] += readShort(node + 3);
            previous = node;
            previousPos[0] = pos[0];
            previousPos[1] = pos[1];
        }
        return previous < 0 ? null : new DocumentNode(this, previous, previousPos[0], previousPos[1]);
    }

    public int getNodeType(int node) {
        return readByte(node);
    }

    public String getNodeValue(int node) {
        // A value set by setNodeValue replaces the node's own string.
        String value = (String) values.get(Integer.valueOf(node));
        return value != null ? value : readString(stringOffset(node));
    }

    public void setNodeValue(int node, String value) {
        // Stored by offset only; the page data does not change.
        values.put(Integer.valueOf(node), value);
    }

    /**
     * The box of the nodes of the given type (0 for all) into bounds: left, top, right, bottom.
     */
    public void fillBounds(int[] bounds, int type) {
        // bounds is left unchanged when no node matches. Type 0 selects every node, so nodes of
        // type 0 cannot be picked on their own.
        int x = 0;
        int y = 0;
        boolean first = true;
        for (int node = 0; node < data.length; node = nodeAfter(node)) {
            x += readUnsignedShort(node + 1);
            y += readShort(node + 3);
            if (type == 0 || readByte(node) == type) {
                int right = x + readUnsignedShort(node + 6);
                int bottom = y + readShort(node + 8);
                // The first match sets the box and later matches widen it: nodes spanning
                // (0,0)-(10,5) and (4,8)-(20,9) give 0, 0, 20, 9.
                bounds[0] = first ? x : Math.min(bounds[0], x);
                bounds[1] = first ? y : Math.min(bounds[1], y);
                bounds[2] = first ? right : Math.max(bounds[2], right);
                bounds[3] = first ? bottom : Math.max(bounds[3], bottom);
                first = false;
            }
        }
    }

    /**
     * Fetches the linked file and saves it under its name in the file store's download folder;
     * a failed fetch or write leaves no file. The MIME type goes with the request as Accept.
     */
    public void downloadFile(String fileName, String mimeType, String url) {
        String folder = Application.fileStore.getDownloadPath(null);
        // Without a download folder, nothing is fetched.
        if (folder == null) {
            return;
        }
        String path = "file://" + folder + "/" + fileName;
        DataStore connection = null;
        FileConnection file = null;
        try {
            connection = Application.platform.openInBackground(url, "GET");
            if (mimeType != null) {
                connection.setRequestHeader("Accept", mimeType);
            }
            // The first int read from the connection must be 200; any other value counts as a
            // failure and goes to the cleanup below.
            if (connection.readInt() != 200) {
                throw new IOException();
            }
            InputStream in = connection.openInput();
            file = Application.fileStore.openConnection(path, true, 2);
            OutputStream out = file.openOutputStream(0);
            byte[] buffer = new byte[4096];
            // Copies until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The path is deleted whether or not the file had been created yet.
            Application.fileStore.delete(path);
        } finally {
            // The file is closed before the connection, and a failure to close the connection is
            // ignored.
            if (file != null) {
                file.close();
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
