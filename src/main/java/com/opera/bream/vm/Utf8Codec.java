/*
 * Converts between Java strings and UTF-8 bytes, and reads and writes big-endian shorts and ints
 * in byte arrays. Strings carry a two-byte length header: encodeString writes it with writeShort,
 * and readString reads it with readUnsignedShort before decoding. Encoding joins each surrogate
 * pair into one code point, which encodeChar writes as up to four bytes. Decoding relies on the
 * native IOUtils methods to measure and decode each character, then splits large code points back
 * into pairs. isValidUtf8 is a separate check that rejects NUL bytes, stray continuation bytes,
 * overlong forms, surrogates and noncharacters.
 */
package com.opera.bream.vm;

public class Utf8Codec {

    /**
     * Reads data as a length bytecoded string.
     */
    public static String readString(byte[] data, int offset) {
        // The header is unsigned, so up to 65535 bytes; bytes 00 03 'a' 'b' 'c' decode offset+2 to
        // offset+5 as "abc".
        int length = readUnsignedShort(data, offset);
        return decodeString(data, offset + 2, offset + 2 + length);
    }

    public static String decodeString(byte[] buf, int from, int to) {
        return new String(decodeChars(buf, from, to));
    }

    /**
     * Rejects 0, values above 0x10FFFF, surrogates, FDD0–FDEF, and any value whose low 16 bits are
     * FFFE or FFFF; masking with 0xfffe catches both, e.g. 0x1FFFF & 0xfffe = 0xfffe.
     */
    private static boolean isValidCodePoint(int codePoint) {
        return codePoint > 0 && codePoint <= Character.MAX_CODE_POINT &&
                (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE) &&
                (codePoint < 0xFDD0 || codePoint > 0xFDEF) &&
                (codePoint & 0xfffe) != 0xfffe;
    }

    /**
     * Two passes over the same bytes: the first sizes the output, counting a 4-byte sequence as
     * two chars because it becomes a surrogate pair, and the second fills it.
     */
    private static char[] decodeChars(byte[] buf, int from, int to) {
        int count = 0;
        for (int i = from; i < to;) {
            byte b = buf[i];
            int l = IOUtils.getUTF8CharLength(b);
            i += l;
            if (l == 4) {
                ++count;
            }
            ++count;
        }
        char[] dst = new char[count];
        for (int i = 0, pos = from; pos < to;) {
            int cp = IOUtils.decodeUTF8(buf, pos);
            if (cp <= 0xFFFF) {
                dst[i++] = (char) cp;
            }
            else {
                // For 0x1F600: minus 0x10000 gives 0xF600, then 0xF600 >> 10 = 0x3D gives 0xD83D,
                // and 0xF600 & 0x3FF = 0x200 gives 0xDE00.
                cp -= 0x10000;
                dst[i++] = (char) (0xD800 | (cp >> 10));
                dst[i++] = (char) (0xDC00 | (cp & 0x3FF));
            }
            // Advances by the lead byte's length exactly as the first pass did, so i ends at
            // count.
            byte b = buf[pos];
            int l = IOUtils.getUTF8CharLength(b);
            pos += l;
        }
        return dst;
    }

    public static boolean isValidUtf8( byte[] b, int off, int len ) {
        final int max = off + len;
        int i = off;
        while ( i < max ) {
            // The high nibble of the lead byte selects the sequence length; only 0 to 7 use
            // continue, and the other cases either return or break out of the switch to re-check
            // the loop.
            switch ( ( b[i] & 0xff ) >> 4 ) {
                // 0xxx xxxx
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    // Plain ASCII is accepted, but a zero byte is not.
                    if ( b[i++] == 0 ) {
                        return false;
                    }
                    continue;
                    // 10xx xxxx
                case 8: case 9: case 10: case 11:
                    // A continuation byte cannot start a sequence.
                    return false;
                    // 110x xxxx
                case 12: case 13:
                    if ( i + 2 <= max && ( b[i+1] & 0xC0 ) == 0x80 ) {
                        int cp = ( b[i++] & 0x1f ) << 6;
                        cp |= ( b[i++] & 0x3f );
                        // Overlong two-byte form, e.g. C0 80 decodes to 0.
                        if ( cp < 0x80 )
                            return false;
                    } else
                        return false;
                    break;
                    // 1110 xxxx
                case 14:
                    if ( i + 3 <= max && ( b[i+1] & 0xC0 ) == 0x80 && ( b[i+2] &
                            0xC0 ) == 0x80 ) {
                        int cp = ( b[i++] & 0x0f ) << 12;
                        cp |= ( b[i++] & 0x3f ) << 6;
                        cp |= ( b[i++] & 0x3f );
                        // Rejects overlong three-byte forms and surrogates or noncharacters in
                        // D800–FFFF.
                        if ( cp < 0x800 || !isValidCodePoint( cp ) )
                            return false;
                    } else
                        return false;
                    break;
                    // 1111 0xxx
                case 15:
                    if ( i + 4 <= max && ( b[i+1] & 0xC0 ) == 0x80 && ( b[i+2] &
                            0xC0 ) == 0x80 && ( b[i+3] & 0xC0 ) == 0x80 && ( b[i] & 0x08 ) == 0 ) {
                        int cp = ( b[i++] & 0x07 ) << 18;
                        cp |= ( b[i++] & 0x3f ) << 12;
                        cp |= ( b[i++] & 0x3f ) << 6;
                        cp |= ( b[i++] & 0x3f );
                        if ( cp < 0x10000 || !isValidCodePoint( cp ) )
                            return false;
                    } else
                        return false;
                    break;
            }
        }
        return true;
    }


    /**
     * Returns the amount of bytes used to encode the given UTF-8 codepoint.
     * Return value is between 1 and 4 inclusive.
     */
    public static int utf8Length(int c) {
        if( c<=0x7F ) {
            return 1;
        }
        else if( c<=0x07FF ) {
            return 2;
        }
        else if( c<=0xFFFF ) {
            return 3;
        }
        return 4;
    }

    /**
     * The caller must leave room for up to 4 bytes at offset. No validation is done, so a lone
     * surrogate unit is written as 3 bytes; 0xE9 becomes C3 A9.
     */
    public static int encodeChar(int c, byte[] data, int offset){
        int increment;

        if( c<=0x7F ) {
            data[offset] = (byte) c;
            increment = 1;
        }
        else if( c<=0x07FF ) {
            data[offset] = (byte) (0xC0|(0x1F&(c>>6)));
            data[offset+1] = (byte) (0x80|(0x3F&c));
            increment = 2;
        }
        else if( c<=0xFFFF ) {
            data[offset] = (byte) (0xE0|(0x0F&(c>>12)));
            data[offset+1] = (byte) (0x80|(0x3F&(c>>6)));
            data[offset+2] = (byte) (0x80|(0x3F&c));
            increment = 3;
        }
        else {
            // No mask on c >> 18: for c up to 0x10FFFF the result is at most 4 and fits the lead
            // byte's low 3 bits.
            data[offset] = (byte) (0xF0|(c>>18));
            data[offset+1] = (byte) (0x80|(0x3F&(c>>12)));
            data[offset+2] = (byte) (0x80|(0x3F&(c>>6)));
            data[offset+3] = (byte) (0x80|(0x3F&c));
            increment = 4;
        }

        return increment;
    }

    /**
     * This encodes the length value as a bytecoded header and writes it
     * into the first two bytes. Returns the amount of bytes written,
     * which excludes the header size.
     */
    public static int encodeString(String str, byte[] data, int offset){
        int c,inc;
        int pos = 0;
        for(int i=0;i<str.length();i++){
            c = str.charAt(i);
            if( c >= Character.MIN_HIGH_SURROGATE && c <= Character.MAX_HIGH_SURROGATE ) {
                // A high surrogate as the last char makes charAt throw
                // StringIndexOutOfBoundsException.
                c = Character.MIN_SUPPLEMENTARY_CODE_POINT + (((c - Character.MIN_HIGH_SURROGATE) << 10) + (str.charAt(++i) - Character.MIN_LOW_SURROGATE));
            }

            inc = encodeChar(c,data,pos+offset+2);
            pos += inc;
        }

        writeShort(pos,data,offset);
        return pos;
    }

    /**
     * Returns the required length of bytecoded strings. This does not
     * include the length header.
     */
    public static int utf8Length( String str ) {
        int c;
        int len = 0;
        for( int i=0; i<str.length(); i++ ) {
            c = str.charAt(i);
            // A surrogate pair encodes as four bytes.
            if( c >= Character.MIN_HIGH_SURROGATE && c <= Character.MAX_HIGH_SURROGATE ) {
                len += 4;
                ++i;
            }
            else {
                len += utf8Length(c);
            }
        }
        return len;
    }

    /**
     * The high byte is sign-extended, so FF FE reads as -2, while readUnsignedShort reads it as
     * 65534.
     */
    public static int readShort(byte[] data, int offset){
        return (((int)data[offset] << 8) +
                (int)(0xFF&data[offset+1]));

    }

    public static int readUnsignedShort(byte[] data, int offset){
        return (((0xFF&(int)data[offset]) << 8 ) +
                (int)(0xFF&data[offset+1]));
    }

    /**
     * Only the low 16 bits of data are stored, high byte first.
     */
    public static void writeShort(int data, byte[] writeTo, int offset){
        writeTo[offset] = (byte) (data>>8);
        writeTo[offset+1] = (byte) data;
    }

    /**
     * Big-endian: the first byte keeps its sign and the other three are masked.
     */
    public static int readInt(byte[] data, int offset){
        return (((int)data[offset] << 24) +
                (((int)data[offset+1]&0xFF)<<16) +
                (((int)data[offset+2]&0xFF)<<8) +
                ((int)data[offset+3]&0xFF));
    }

    public static void writeInt(int data, byte[] writeTo, int offset){
        writeTo[offset] = (byte) (data>>24);
        writeTo[offset+1] = (byte) (data>>16);
        writeTo[offset+2] = (byte) (data>>8);
        writeTo[offset+3] = (byte) data;

    }
}
