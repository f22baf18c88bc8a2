package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;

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
        Random random = new Random(5);
        for (int i = 0; i < 300; i++) {
            byte[] part = new byte[random.nextInt(400)];
            random.nextBytes(part);
            plain.write(part);
            plain.write(("line " + i + " of the page, again and again\n").getBytes("UTF-8"));
        }
        byte[] expected = plain.toByteArray();
        for (int level : new int[] {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION}) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(packed, new Deflater(level, true))) {
                z.write(expected);
            }
            DeflateInputStream in = new DeflateInputStream();
            in.setDataInput(new DataInputStream(new ByteArrayInputStream(packed.toByteArray())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1000];
            for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
                out.write(buf, 0, n);
            }
            assertArrayEquals(expected, out.toByteArray());
        }
    }
}
