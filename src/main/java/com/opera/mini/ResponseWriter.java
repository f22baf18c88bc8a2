/*
 * Collects the start-page document in memory through DataOutputStream's writers. Each method
 * writes one field, and the caller fixes the order of the fields. toByteArray returns everything
 * written so far.
 */
package com.opera.mini;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the binary start-page document that StartPageParser hands to the script. Values are
 * big-endian: counts, font and image indices are unsigned shorts, strings are modified UTF-8 (an
 * absent URL is written as the empty string), and image data is an int length and its bytes.
 */
final class ResponseWriter extends DataOutputStream {

    ResponseWriter() {
        super(new ByteArrayOutputStream());
    }

    final byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /** The binary format's own version, one byte. */
    final void writeHeader(int formatVersion) throws IOException {
        // writeByte keeps only the low eight bits of the version.
        writeByte(formatVersion);
    }

    final void writeCount(int count) throws IOException {
        // writeShort keeps the low 16 bits, so counts read back correctly only from 0 to 65535.
        writeShort(count);
    }

    /** ARGB colour, then one byte of flags: 1 bold, 2 italic, 4 underlined. */
    final void writeFontDef(int color, boolean bold, boolean italic, boolean underlined)
        throws IOException
    {
        writeInt(color);
        // For example, bold and underlined without italic give 1 | 4 = 5.
        writeByte((bold ? 1 : 0) | (italic ? 2 : 0) | (underlined ? 4 : 0));
    }

    /** Null writes a zero length: the placeholder image. */
    final void writeImageData(byte[] data) throws IOException {
        if (data == null) {
            writeInt(0);
        } else {
            writeInt(data.length);
            write(data, 0, data.length);
        }
    }

    final void writeImageIndex(int index) throws IOException {
        writeShort(index);
    }

    final void writeFont(int index) throws IOException {
        writeShort(index);
    }

    final void writeText(String text) throws IOException {
        writeUTF(text);
    }

    final void writeUrl(String url) throws IOException {
        // After this, a reader cannot tell a null URL from an empty one.
        writeUTF(url != null ? url : "");
    }

    /** A text item in the given font with no text. */
    final void writeDefaultFont(int index) throws IOException {
        // The font index comes first, then the empty text, the same layout as any other text item.
        writeFont(index);
        writeText("");
    }
}
