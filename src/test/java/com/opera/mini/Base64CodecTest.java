/*
 * Checks that Base64Codec encodes only the requested prefix of a buffer, writes no line breaks
 * even for long input, and decodes back to the same bytes.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// BrowserApp, the manifest's application, is not in the build yet.
@Config(application = android.app.Application.class)
public class Base64CodecTest {
    /**
     * Only the first 7 bytes, "user:pw", are encoded and "XYZ" is ignored; 7 bytes make three
     * 4-character groups, 12 characters, with "==" padding since 7 mod 3 is 1.
     */
    @Test
    public void encodesGivenLengthOnOneLineAndDecodesBack() {
        // The proxy credentials in DownloadThread go into a header, so no line breaks may appear.
        assertEquals("dXNlcjpwdw==", Base64Codec.encode("user:pwXYZ".getBytes(), 7));
        // 300 bytes encode to 400 characters, well past the 76-character lines MIME wrapping would
        // use; the byte values run 0 to 255 and then wrap round.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String text = Base64Codec.encode(data, data.length);
        assertFalse(text.contains("\n"));
        assertArrayEquals(data, Base64Codec.decode(text));
    }
}
