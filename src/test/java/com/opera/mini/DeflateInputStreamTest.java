/*
 * Feeds DeflateInputStream raw deflate data, both from the JDK's Deflater and from a hand-built
 * bit stream, and compares what it inflates. The first test covers stored and compressed blocks
 * over more data than a 32 KB window. The second builds one dynamic-Huffman block bit by bit, so
 * that a run of zero code lengths spans the literal/length and distance tables. setDataInput is
 * called before any read.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class DeflateInputStreamTest {

    /** Raw deflate with stored, fixed and dynamic blocks, longer than the 32 KB window. */
    @Test
    public void inflatesRawDeflateAcrossTheWindow() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A fixed seed gives the same random parts on every run, so a failure can be repeated.
        Random random = new Random(5);
        for (int i = 0; i < 300; i++) {
            // Random parts of up to 399 bytes compress poorly, while the repeated text lines give
            // back-references; 300 rounds carry the data past the 32 KB window.
            byte[] part = new byte[random.nextInt(400)];
            random.nextBytes(part);
            plain.write(part);
            plain.write(("line " + i + " of the page, again and again\n").getBytes("UTF-8"));
        }
        byte[] expected = plain.toByteArray();
        for (int level : new int[] {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION}) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // nowrap true gives raw deflate with no zlib header or checksum, the form the stream
            // under test reads; NO_COMPRESSION yields stored blocks and BEST_COMPRESSION
            // compressed ones.
            try (DeflaterOutputStream z = new DeflaterOutputStream(packed, new Deflater(level, true))) {
                z.write(expected);
            }
            DeflateInputStream in = new DeflateInputStream();
            in.setDataInput(new DataInputStream(new ByteArrayInputStream(packed.toByteArray())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1000];
            // Reads until read returns 0 or less; the assertion after the loop requires exactly -1
            // once the data is used up.
            for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
                out.write(buf, 0, n);
            }
            assertArrayEquals(expected, out.toByteArray());
            assertEquals(-1, in.read(buf, 0, buf.length));
        }
    }

    /** Appends n bits of value, least significant first. */
    private static void bits(StringBuilder s, int value, int n) {
        for (int i = 0; i < n; i++) {
            // Deflate packs fixed-width fields from the least significant bit, so each field is
            // written low bit first as '0' and '1' characters.
            s.append((value >> i) & 1);
        }
    }

    /** A dynamic block whose run of zero code lengths goes on from the literals into the distances. */
    @Test
    public void zeroRunMayCrossIntoTheDistanceLengths() throws Exception {
        StringBuilder s = new StringBuilder();
        // final dynamic block, 262 literal/length and 4 distance lengths, 18 code length lengths
        bits(s, 1, 1);
        // Type 2 marks a dynamic block; the counts are stored as offsets, 257 + 5 = 262, 1 + 3 = 4
        // and 4 + 14 = 18.
        bits(s, 2, 2);
        bits(s, 5, 5);
        bits(s, 3, 5);
        bits(s, 14, 4);
        // lengths 2 for codes 1, 2, 17 and 18: codes 1=00, 2=01, 17=10, 18=11
        for (int len : new int[] {0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}) {
            // Each length is a 3-bit field in deflate's fixed order 16, 17, 18, 0, 8, 7, 9, 6, 10,
            // 5, 11, 4, 12, 3, 13, 2, 14, 1, so the 2s at positions 1, 2, 15 and 17 belong to
            // codes 17, 18, 2 and 1.
            bits(s, len, 3);
        }
        // 65 zeros, 'A' and 'B' 2, 189 zeros, end of block and length 3 2, 6 zeros across, distances 3 and 4 1
        s.append("11");
        // Huffman codes such as "11" go in most significant bit first, unlike the fields; code 18
        // repeats zero 11 plus a 7-bit count, so 54, 127 and 40 give 65, 138 and 51 zeros,
        // covering literals 0-64, 67-204 and 205-255.
        bits(s, 54, 7);
        s.append("010111");
        bits(s, 127, 7);
        s.append("11");
        bits(s, 40, 7);
        s.append("010110");
        // Code 17 repeats zero 3 plus a 3-bit count, so 3 gives 6 zeros: literal/length codes
        // 258-261 and then distance codes 0 and 1.
        bits(s, 3, 3);
        // Two code-1 entries, "00" each, give distance codes 2 and 3 length 1, completing 262 + 4
        // lengths.
        s.append("0000");
        // 'A', 'B', 'A', length 3 at distance 3, end of block
        s.append("00010011010");
        // (length + 7) / 8 rounds up to whole bytes; each bit lands at position i % 8 from the
        // byte's low end, and unused high bits stay zero.
        byte[] packed = new byte[(s.length() + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            packed[i / 8] |= (s.charAt(i) - '0') << (i % 8);
        }
        DeflateInputStream in = new DeflateInputStream();
        in.setDataInput(new DataInputStream(new ByteArrayInputStream(packed)));
        byte[] buf = new byte[10];
        // With canonical codes A=00, B=01, end=10 and length 3=11, and distance code 2 (distance
        // 3) as 0, the data bits give A, B, A and a copy of 3 bytes from 3 back, "ABAABA"; the
        // 10-byte buffer shows that nothing follows the end of block.
        assertEquals(6, in.read(buf, 0, buf.length));
        assertEquals("ABAABA", new String(buf, 0, 6, "US-ASCII"));
    }
}
