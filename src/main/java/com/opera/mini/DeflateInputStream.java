/*
 * Inflates a DEFLATE stream into a circular byte window (32768 bytes after init) that also serves
 * as the back-reference history. Input comes either from a DataInputStream or from byte chunks
 * passed to setInput. read runs a state machine over block headers, stored blocks and
 * Huffman-coded blocks until the request is filled, chunk input runs out or the stream ends, and
 * the next call resumes from the saved state, bit buffer and pending copy. Huffman tables are flat
 * short arrays built by buildTree and walked bit by bit by decodeSymbol. init or setDataInput must
 * run before the first read.
 */
package com.opera.mini;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DEFLATE (RFC1951) decompressor as InputStream.
 */
public final class DeflateInputStream extends InputStream 
    implements Decoder {

    /**
     * States 0, 1 and 2 equal the BTYPE values of stored, fixed and dynamic blocks, so the two
     * header bits go straight into state. State 3 copies stored bytes, 4 and 5 decode symbols with
     * fixed or dynamic trees, 6 awaits a block header and 7 marks the end.
     */
    private static final int INF_FINISHED = 7;
    private static final int INF_NEED_CODE_LENGTHS = 2;
    private static final int INF_BLOCK_CODES = 4;
    private static final int INF_BLOCK_STORED = 3;
    private static final int INF_BLOCK_STORED_LEN = 0;
    private static final int INF_BLOCK_TREE = 1;
    private static final int INF_BLOCK_HEADER = 6;

    private byte[] window;

    private int windowLen;

    /**
     * Next write position in the window; a call's output is the span from where it started up to
     * this index.
     */
    private int windowWrite;

    /**
     * Counts bytes taken from inputBuffer during the current read call; bytes read from dataInput
     * are not counted.
     */
    private int bytesRead;
    private PageConnection source;
    private DataInputStream dataInput;
    private byte[] inputBuffer;
    private int inputPos;
    private int inputEnd;
    /**
     * Holds the unused bits of the current input byte, consumed least significant bit first;
     * bitCount says how many remain.
     */
    private int bitBuffer;
    private int state;
    /**
     * BFINAL of the current block: a value of 1 makes the end of this block the end of the stream.
     */
    private int lastBlock;
    private int bitCount;

    /**
     * Tree arrays hold a pair of child slots per internal node. A negative entry is a leaf
     * carrying its symbol in the low bits.
     */
    private short[] literalTree;

    private short[] distTree;

    /**
     * Scratch lengths, reused for the fixed tables and for the 19 code-length symbols.
     */
    private byte[] codeLengths;

    public DeflateInputStream() {
        state = INF_BLOCK_HEADER;
        lastBlock = 0;
        bitCount = 0;
        literalTree = new short[604];
        distTree = new short[92];
        codeLengths = new byte[288];
    }

    public final void setDataInput(DataInputStream dataInput) {
        init();
        this.dataInput = dataInput;
    }

    @Override
    public final void init() {
        setWindow(new byte[32768]);
    }

    @Override
    public final void setWindow(byte[] window) {
        this.window = window;
        windowLen = window.length;

        // the shared base tables are filled on first use
        if (distBase[0] == 0) {
            // distBase is 1, 2, then (1 << i/2) + (1 << (i-1)/2) + 1, so i = 1 gives 3 and i = 4
            // gives 7. lengthBase starts at 3, rises by 1 for the first eight codes, then in
            // growing steps (3..10, 11, 13, 15, 17, 19, 23, and so on), and the last code is fixed
            // at 258.
            int i;
            distBase[0] = 1;
            distBase[1] = 2;
            for (i = 1; i < 29; i++) {
                distBase[i + 1] =
                    (1 << (i / 2)) + (1 << ((i - 1) / 2)) + 1;
            }

            int len = 3;
            for (i = 0; i < 28; len += i < 8 ? 1 : 1 << ((i - 4) / 4), i++) {
                lengthBase[i] = len;
            }
            lengthBase[28] = 258;
        }
    }

    @Override
    public final void setInputSource(PageConnection source) {
        this.source = source;
    }

    @Override
    public final void setInput(byte[] buf, int off, int length) {
        // Replaces the pending input, so any unread bytes of the previous chunk are dropped, while
        // bits already in bitBuffer stay.
        inputBuffer = buf;
        inputPos = off;
        inputEnd = off + length;
    }

    private int readByte() throws IOException {
        int ret;
        // With a DataInputStream the read blocks there. Otherwise the loop exits only once
        // inputPos < inputEnd, which only setInput can bring about.
        if (dataInput != null) {
            ret = dataInput.readByte();
        } else {
            // wait until the source supplies more input
            while (inputPos >= inputEnd) {
                source.requestInput(true);
            }
            bytesRead++;
            ret = inputBuffer[inputPos++] & 0xFF;
        }
        return ret;
    }

    /**
     * Assembles n bits least significant first, the order DEFLATE uses for header and extra-bit
     * fields. For example, buffered bits 1, 0, 1 give 5 for n = 3.
     */
    private int readBits(int n) throws IOException {
        int out = 0;
        for (int i = 0; i < n; i++) {
            if (bitCount == 0) {
                bitBuffer = readByte();
                bitCount = 8;
            }
            out |= ((bitBuffer & 1) << i);
            bitBuffer >>>= 1;
            bitCount--;
        }
        return out;
    }

    // rejects code lengths that describe more codes than fit in a prefix code
    private static void checkLengths(byte[] lengths, int symbolCount) throws IOException {
        // Each longer length doubles the free code space, and each code of that length takes one
        // slot. Three codes of length 1, for example, leave 2 - 3 = -1 and are rejected. Length 0
        // is counted but never subtracted, and incomplete sets pass.
        int[] counts = new int[16];
        for (int i = 0; i < symbolCount; i++) {
            counts[lengths[i] & 0x0F]++;
        }
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left <<= 1;
            left -= counts[len];
            if (left < 0) {
                throw new IOException("invalid code lengths");
            }
        }
    }

    /**
     * Assigns canonical codes: lengths in increasing order, symbols in order within a length, the
     * code incremented per symbol and shifted left per length. Each code is walked from its top
     * bit, a 1 bit moving to the right slot of a pair. A missing internal node gets the next free
     * pair after the root pair at 0 and 1, and the last bit's slot receives 0x8000 | symbol, which
     * is negative so decodeSymbol stops there.
     */
    private static final void buildTree(byte[] lengths, int symbolCount, short[] tree) {
        for (int i = 0; i < tree.length; i++) {
            tree[i] = 0;
        }
        short free = 2;
        int code = 0;
        for (int len = 1; len <= 16; len++) {
            for (short symbol = 0; symbol < symbolCount; symbol++) {
                if (lengths[symbol] == len) {
                    int bit = len - 1;
                    int node = 0;
                    while (bit >= 0) {
                        if ((1 << bit & code) != 0) {
                            node++;
                        }
                        if (bit == 0) {
                            break;
                        }
                        short next;
                        if (tree[node] == 0) {
                            tree[node] = free;
                            next = free;
                            free += 2;
                        } else {
                            next = tree[node];
                        }
                        bit--;
                        node = next;
                    }
                    tree[node] = (short) (0x8000 | symbol);
                    code++;
                }
            }
            code <<= 1;
        }
    }

    // copies a pending back-reference; true once the requested output is complete
    private boolean copyFromWindow() {
        // copyLength is decremented in the loop test, so a stop leaves exactly the bytes still to
        // copy, while a finished copy leaves -1; callers therefore test copyLength > 0. Only
        // copyFrom needs to wrap, since windowEnd never exceeds windowLen.
        boolean stop = false;
        while (copyLength-- > 0) {
            window[windowWrite] = window[copyFrom];
            windowWrite += 1;
            copyFrom += 1;
            if (copyFrom == windowLen) {
                copyFrom = 0;
            }
            if (windowEnd == windowWrite) {
                stop = true;
                break;
            }
        }
        return stop;
    }

    // false at the end of the block, true once the requested output is complete
    private boolean decodeBlock() throws IOException {
        // A back-reference left unfinished by the previous call is completed first. If that alone
        // fills the request, nothing new is decoded.
        if (copyLength <= 0 || !copyFromWindow()) {
            int type;
            do {
                type = decodeSymbol(literalTree);
                if (type == 256) {
                    return false;
                }
                if (type > 256) {
                    if (type > 285) {
                        throw new IOException("invalid length code");
                    }
                    type -= 257;
                    copyLength = lengthBase[type];
                    // Length codes 0 to 7 and 28 carry no extra bits; the rest read type / 4 - 1
                    // bits. For example, code 12 (symbol 269) adds 2 bits to 19.
                    if (type > 7 && type != 28) {
                        int extraBits = type / 4 - 1;
                        copyLength += readBits(extraBits);
                    }

                    type = decodeSymbol(distTree);
                    if (type > 29) {
                        throw new IOException("invalid distance code");
                    }
                    int distance = distBase[type];
                    // Distance codes above 3 carry type / 2 - 1 extra bits; for example, code 4
                    // adds 1 bit to 5.
                    if (type > 3) {
                        int extraBits = type / 2 - 1;
                        distance += readBits(extraBits);
                    }
                    if (distance > windowLen) {
                        throw new IOException("invalid distance");
                    }

                    // The source lies distance bytes behind the write position and wraps to the
                    // window end: windowWrite 10 with distance 20 in a 32768-byte window starts at
                    // 32758.
                    copyFrom = windowWrite - distance;
                    if (copyFrom < 0) {
                        copyFrom += windowLen;
                    }
                    if (copyFromWindow()) {
                        return true;
                    }
                } else {
                    window[windowWrite++] = (byte) type;
                }
            } while (windowEnd != windowWrite);
            return true;
        }
        return true;
    }

    @Override
    public final int read() throws IOException {
        // Decodes one byte into the window and returns it from there; producing 0 bytes counts as
        // end of stream.
        return read(null, 0, 1) <= 0 ? -1 : window[windowWrite - 1] & 0xFF;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {

        bytesRead = 0;

        // wrap around once the window is full
        if (windowWrite == windowLen) {
            windowWrite = 0;
        }

        // never read past the end of the window
        if (len >= windowLen - windowWrite) { //requested more than available
            len = windowLen - windowWrite; //make len the actual byte available
        }

        // After clipping, a call never writes past the window end. For example, windowWrite 32000
        // with len 1024 yields 768, and the following call starts again at 0.
        windowEnd = windowWrite + len;
        final int windowStart = windowWrite;

        // With an input buffer, a step starts only while unread input, bits or a back-reference
        // are pending; readByte may still wait for more in the middle of one.
        stateSwitch: while (windowEnd != windowWrite
                && (dataInput != null || inputPos < inputEnd || bitCount > 0 || copyLength > 0)) {
            switch (state) {
                // Stored block: bitCount = 0 drops the rest of the current byte, then LEN is read
                // and NLEN is read and ignored, and the case falls through to the copy.
                case INF_BLOCK_STORED_LEN:
                    bitCount = 0;
                    copyLength = readBits(16);
                    readBits(16);
                    state = INF_BLOCK_STORED;
                case INF_BLOCK_STORED:
                    // Stored bytes go into the window one at a time; stopping at windowEnd keeps
                    // copyLength for the next call.
                    while (copyLength > 0) {
                        copyLength--;
                        window[windowWrite++] = (byte) readByte();
                        if (windowEnd == windowWrite) {
                            break stateSwitch;
                        }
                    }
                    break;

                case INF_BLOCK_TREE:
                    int i;
                    // Fixed lengths: literals 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
                    // 280-287 use 8, and all 32 distance codes use 5.
                    for (i = 0; i < 144; i++) {
                        codeLengths[i] = 8;
                    }
                    for (i = 144; i < 256; i++) {
                        codeLengths[i] = 9;
                    }
                    for (i = 256; i < 280; i++) {
                        codeLengths[i] = 7;
                    }
                    for (i = 280; i < 288; i++) {
                        codeLengths[i] = 8;
                    }
                    buildTree(codeLengths, 288, literalTree);

                    for (i = 0; i < 32; i++) {
                        codeLengths[i] = 5;
                    }
                    buildTree(codeLengths, 32, distTree);

                    state = INF_BLOCK_CODES;
                case INF_BLOCK_CODES:
                    if (decodeBlock()) {
                        break stateSwitch;
                    }
                    break;

                case INF_NEED_CODE_LENGTHS:
                    // Dynamic header: HLIT + 257 literal lengths, HDIST + 1 distance lengths and
                    // HCLEN + 4 code-length code lengths.
                    int nLen = readBits(5) + 257;
                    int nDist = readBits(5) + 1;
                    int nCode = readBits(4) + 4;
                    for (i = 0; i < 19; i++) {
                        // Maps position i to the permuted symbol: i from 0 to 2 gives 16 to 18, i
                        // 3 gives 0, and from there 8, 7, 9, 6, and so on around 8. Lengths at or
                        // past nCode are 0.
                        int code = i < 3 ? i + 16 : i == 3 ? 0 : (i & 1) == 1
                                ? (7 - ((i - 5) >>> 1)) : ((i - 4) >>> 1) + 8;
                        codeLengths[code] = (byte) (i < nCode ? readBits(3) : 0);
                    }

                    short[] bl = new short[50];
                    checkLengths(codeLengths, 19);
                    buildTree(codeLengths, 19, bl);
                    // One run of lengths: a repeat may cross into the distance lengths.
                    byte[] lengths = readCodeLengths(bl, nLen + nDist);
                    checkLengths(lengths, nLen);
                    buildTree(lengths, nLen, literalTree);
                    // Moves the distance lengths to the front so they can be checked and built
                    // from index 0; the literal lengths are already used by then.
                    System.arraycopy(lengths, nLen, lengths, 0, nDist);
                    checkLengths(lengths, nDist);
                    buildTree(lengths, nDist, distTree);

                    // State 5 lets later calls resume with the dynamic trees instead of rebuilding
                    // them.
                    state = INF_BLOCK_CODES + 1;
                case INF_BLOCK_CODES + 1:
                    if (decodeBlock()) {
                        break stateSwitch;
                    }
                    break;

                case INF_FINISHED:
                    return -1;

                default:
                    break;
            }

            // Reached when a block ends or when the initial header state falls to default. A final
            // block ends the stream; otherwise the next header sets lastBlock and the new state.
            if (lastBlock == 1) {
                state = INF_FINISHED;
                break;
            }

            lastBlock = readBits(1); //BFINAL
            state = readBits(2); //BTYPE
            if (state == 3) {
                throw new IOException("invalid block type");
            }
        }
        // buf is null when read() only needs the byte left in the window.
        if (buf != null) {
            System.arraycopy(window, windowStart, buf, off, windowWrite -
                windowStart);
        }
        return windowWrite - windowStart;
    }

    private byte[] readCodeLengths(short[] codeTree, int count)
            throws IOException {
        byte[] codeLen = new byte[count];
        int pos = 0;
        while (pos < count) {
            int sym = decodeSymbol(codeTree);
            // Symbols below 16 are lengths themselves. Symbol 16 repeats the previous length 3-6
            // times (2 bits), 17 writes 3-10 zeros (3 bits), and 18 writes 11-138 zeros (7 bits).
            // A 16 with nothing before it, or any repeat running past count, is rejected.
            if (sym < 16) {
                codeLen[pos++] = (byte) sym;
            } else {
                boolean bl = (sym == 18);
                int num = readBits(sym == 18 ? 7 : sym - 14) + 3 +
                    (bl ? 8 : 0);
                if ((sym == 16 && pos == 0) || num > count - pos) {
                    throw new IOException("invalid code lengths");
                }
                byte val = (sym > 16 ? 0 : codeLen[pos - 1]);
                while (num-- > 0) {
                    codeLen[pos++] = val;
                }
            }
        }

        return codeLen;
    }

    /**
     * Follows one bit per step from the root pair, taking the left slot for 0 and the right for 1,
     * until it reaches a negative leaf, then masks off the leaf flag.
     */
    private int decodeSymbol(short[] tree) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = readByte();
                bitCount = 8;
            }

            if ((bitBuffer & 1) == 0) {
                node = tree[node];
            } else {
                node = tree[node + 1];
            }

            bitBuffer >>>= 1;
            bitCount--;
        }
        return node & 0xFFF;
    }

    @Override
    public final int getBytesRead() {
        return bytesRead;
    }

    @Override
    public final void end() {
    }

    /**
     * Pending back-reference: copyFrom is the next source index in the window, and copyLength is
     * the number of bytes still to copy.
     */
    private int copyFrom;
    private int windowEnd;
    private int copyLength;
    /**
     * Base lengths and distances per code, static and shared by all instances; setWindow fills
     * them the first time it sees them empty.
     */
    private static final int[] lengthBase = new int[29];
    private static final int[] distBase = new int[30];
}
