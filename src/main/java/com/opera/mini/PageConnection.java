/*
 * Runs each page request on its own thread and socket. request links a new ResponseStream into the
 * static active list and starts run, which writes the request frame and then reads the reply into
 * buffer one piece at a time. The unread piece, position..end, is shared by that thread and the
 * stream's reader, and they wake each other with notifyAll on this object. run does not read the
 * next piece until process or requestInput has taken the last one. process answers plain reads by
 * copying, and deflated reads through a DeflateInputStream that requestInput feeds. close sets
 * closed and closes the socket, so a waiting run returns; release, reportApnMismatch and the end
 * of run all call it.
 */
package com.opera.mini;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One request to the page server over its own connection. The request is the 114-slot object and
 * int arrays its caller fills; it goes out as one frame:
 * encoding byte, version int, the non-zero int slots (short count, then index byte and int each),
 * the string slots (short count, then index byte and UTF each), the headers (short count, then
 * name and value UTF each).
 * The reply comes back as packets: an int length and that many bytes; 0 ends the reply, a
 * negative length is an error code followed by its UTF message. The reader of the
 * ResponseStream takes the bytes through the stream's publish/wait handshake (process); with
 * encoding 1 they are raw deflate, inflated by a DeflateInputStream.
 */
public final class PageConnection implements Runnable {
    /** Marks requests as test traffic. */
    static boolean testTraffic;

    /** The streams in flight, linked through ResponseStream.next. */
    private static ResponseStream active;

    /** The received packet (position..end unread); scratch for SessionKeys before the request. */
    byte[] buffer;
    Hmac inMac;
    Hmac outMac;
    StreamCipher inCipher;
    StreamCipher outCipher;

    /**
     * 0 for a plain reply, 1 for a deflated one. It is chosen in request and is the first byte of
     * the frame.
     */
    private final byte encoding;
    private final boolean secure;
    private final ServerAddress address;
    private ResponseStream stream;
    private Socket socket;
    /**
     * position..end is the part of buffer not yet taken; position == end means the last piece is
     * used up and run may refill buffer.
     */
    private int position;
    private int end;
    /**
     * Set only in run's finally, after the last packet, an error or a close. Readers report the
     * end of the reply only once it is set and nothing is left unread.
     */
    private boolean done;
    /**
     * Once set by close, run's wait for the buffer stops, and an exception in run is no longer
     * reported to the stream as a failure.
     */
    private boolean closed;
    /**
     * Read through getStatusText. It follows run's progress and ends up holding the server's error
     * message or the exception text.
     */
    private String status = "";
    private Decoder decoder;
    /**
     * input is the decoder's own copy of a piece, so buffer can be refilled while inflation goes
     * on. inputLeft counts the bytes handed to the decoder that it has not yet reported as read.
     */
    private byte[] input;
    private int inputLeft;

    public PageConnection(int bufferSize, byte encoding, boolean secure) {
        this.buffer = new byte[bufferSize];
        this.encoding = encoding;
        this.secure = secure;
        this.address = new ServerAddress(ServerConfig.serverUrl);
    }

    /**
     * Sends the request on a new connection and returns the stream its reply fills. Downloads
     * (kind 2 in int slot 29) come plain, so their offsets count file bytes; other replies come
     * deflated.
     */
    static ResponseStream request(Object[] slots, int[] state, int version, boolean secure) {
        ResponseStream rs = new ResponseStream(slots, state, version, secure);
        // For example, state[29] == 2 gives encoding 0 (plain); any other kind gives 1 (deflate).
        // The buffer is 4096 bytes, so no piece is larger than that.
        PageConnection connection = new PageConnection(4096, (byte) (state[29] == 2 ? 0 : 1), secure);
        connection.stream = rs;
        // The handler is set and the stream linked before the thread starts, so release or
        // reportApnMismatch can reach this connection even before its socket exists.
        rs.setHandler(connection, 0);
        synchronized (PageConnection.class) {
            rs.setNext(active);
            active = rs;
        }
        new Thread(connection, "PageConnection").start();
        return rs;
    }

    /**
     * Ends the stream's request: its connection is closed; a reader then gets end of stream, or an
     * IOException when error is set.
     */
    static void release(ResponseStream rs, boolean error) {
        synchronized (PageConnection.class) {
            if (active != null) {
                active = active.unlink(rs);
            }
        }
        PageConnection connection = rs.getHandler();
        if (connection != null) {
            connection.close();
        }
        if (!error) {
            rs.abort();
        }
        rs.fail(0);
    }

    /**
     * The network does not match the access point the connections went out on: every request in
     * flight is cut, so its caller asks again on the right one.
     */
    public static void reportApnMismatch() {
        synchronized (PageConnection.class) {
            // The list is only read here; streams leave it through release alone. Each closed
            // connection's run then returns without failing its stream, and its finally still sets
            // done.
            for (ResponseStream rs = active; rs != null; rs = rs.getNext()) {
                PageConnection connection = rs.getHandler();
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    public final void run() {
        ResponseStream rs = stream;
        try {
            status = "Connecting to " + address.host;
            Socket s = new Socket(address.host, secure ? address.securePort : address.port);
            // The socket is published under the lock before closed is checked. A close that came
            // during the connect is therefore seen here, and a later close finds the socket to
            // close.
            synchronized (this) {
                socket = s;
                if (closed) {
                    return;
                }
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            writeRequest(out, rs);
            rs.markStartTime();
            status = "Waiting for reply";
            DataInputStream in = new DataInputStream(s.getInputStream());
            int length;
            // Each packet starts with its int length. A positive length is read as data; 0 ends
            // the reply; a negative length carries an error.
            while ((length = in.readInt()) > 0) {
                status = "Receiving";
                // A packet longer than buffer arrives in buffer-sized pieces. A 10000-byte packet
                // with the 4096-byte buffer comes as 4096, 4096 and 1808, and each piece waits
                // until the one before it has been taken.
                while (length > 0) {
                    synchronized (this) {
                        // the last packet must be taken before the buffer is filled again
                        while (position < end && !closed) {
                            wait();
                        }
                        if (closed) {
                            return;
                        }
                    }
                    int count = Math.min(length, buffer.length);
                    in.readFully(buffer, 0, count);
                    synchronized (this) {
                        position = 0;
                        end = count;
                        // wakes a reader waiting in requestInput
                        notifyAll();
                    }
                    length -= count;
                    AppUtils.signal(rs);
                }
            }
            // The code is the negated length, so -404 fails the stream with 404, and the UTF
            // message that follows becomes the status.
            if (length < 0) {
                status = in.readUTF();
                rs.fail(-length);
            } else {
                status = "Done";
            }
        } catch (Exception e) {
            // An exception caused by close, such as the socket being closed under a blocked read,
            // is not reported; any other exception fails the stream with code 0.
            if (!closed) {
                status = e.toString();
                rs.fail(0);
            }
        } finally {
            synchronized (this) {
                // done is set under the lock with notifyAll, so a requestInput waiting with wait
                // set wakes, sees the reply is over and throws instead of waiting for ever.
                done = true;
                notifyAll();
            }
            AppUtils.signal(rs);
            // The socket is closed on every way out of run, including success.
            close();
        }
    }

    private void writeRequest(DataOutputStream out, ResponseStream rs) throws IOException {
        Object[] slots = rs.getSlots();
        int[] state = rs.getState();
        out.writeByte(encoding);
        out.writeInt(rs.getVersion());
        // Each section is written as a count followed by its entries, so the entries are counted
        // in a first pass.
        int count = 0;
        for (int i = 0; i < state.length; i++) {
            if (state[i] != 0) {
                count++;
            }
        }
        out.writeShort(count);
        for (int i = 0; i < state.length; i++) {
            if (state[i] != 0) {
                // writeByte keeps the low eight bits, enough for every index from 0 to 113 of the
                // 114-slot arrays.
                out.writeByte(i);
                out.writeInt(state[i]);
            }
        }
        count = 0;
        for (int i = 0; i < slots.length; i++) {
            // Only String entries go out; null and non-String slots are skipped and are left out
            // of the count.
            if (slots[i] instanceof String) {
                count++;
            }
        }
        out.writeShort(count);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] instanceof String) {
                out.writeByte(i);
                out.writeUTF((String) slots[i]);
            }
        }
        Hashtable headers = rs.takeHeaders(true);
        // A null header table goes out as count 0.
        out.writeShort(headers == null ? 0 : headers.size());
        if (headers != null) {
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                Object name = e.nextElement();
                out.writeUTF(name.toString());
                out.writeUTF(headers.get(name).toString());
            }
        }
        out.flush();
    }

    /**
     * Answers the read the stream has published from what has arrived: bytes, or -1 once the
     * reply is over. With nothing new yet it returns and the stream waits for the next packet.
     */
    final void process(ResponseStream rs) throws IOException {
        byte[] target = rs.getBuffer();
        // A null buffer means the stream has no read published, so there is nothing to answer.
        if (target == null) {
            return;
        }
        if (encoding == 1) {
            inflate(rs, target);
            return;
        }
        int count;
        synchronized (this) {
            // A plain read takes as much as both the read and the unread piece allow. A 100-byte
            // read with 4000 bytes unread gets 100 and moves position on by 100, and notifyAll
            // lets run refill buffer once position reaches end.
            if (position < end) {
                count = Math.min(rs.getReadLength(), end - position);
                System.arraycopy(buffer, position, target, rs.getReadOffset(), count);
                position += count;
                notifyAll();
            } else if (done) {
                count = -1;
            } else {
                // Nothing new and the reply is not over: the read stays unanswered until the next
                // piece comes.
                return;
            }
        }
        deliver(rs, count);
    }

    private void inflate(ResponseStream rs, byte[] target) throws IOException {
        // The decoder is made on the first compressed read and takes its input from this
        // connection.
        if (decoder == null) {
            decoder = new DeflateInputStream();
            decoder.init();
            decoder.setInputSource(this);
        }
        while (true) {
            // When the decoder has used all its input, an empty buffer means either the end of the
            // reply (after one last read that drains what the inflater holds) or a return to wait.
            // Otherwise requestInput(false) hands over the waiting piece without blocking.
            if (inputLeft == 0) {
                synchronized (this) {
                    if (position == end) {
                        if (done) {
                            // the reply ends once the inflater has given out what it still holds
                            int count = ((InputStream) decoder).read(target, rs.getReadOffset(),
                                    rs.getReadLength());
                            deliver(rs, count > 0 ? count : -1);
                        }
                        return;
                    }
                }
                requestInput(false);
            }
            int count = ((InputStream) decoder).read(target, rs.getReadOffset(), rs.getReadLength());
            // Subtracting what the decoder reports as read keeps inputLeft equal to the bytes it
            // still holds.
            inputLeft -= decoder.getBytesRead();
            // When there is no output and no input left, the loop goes round to feed the next
            // piece, or returns if none has arrived.
            if (count > 0 || inputLeft > 0) {
                // no output with input left: the deflate stream has ended
                deliver(rs, count > 0 ? count : -1);
                return;
            }
        }
    }

    /**
     * A positive count is added to the stream's byte total. The count itself, or -1 at the end,
     * answers the read through setReadLength.
     */
    private static void deliver(ResponseStream rs, int count) {
        if (count > 0) {
            rs.addBytes(count);
        }
        rs.setReadLength(count);
    }

    /**
     * Hands the Decoder the next received packet, waiting for one when wait is set.
     */
    final void requestInput(boolean wait) throws IOException {
        synchronized (this) {
            try {
                // Only with wait set does it block, until a piece arrives or the reply is done; an
                // interrupt becomes an IOException.
                while (wait && position == end && !done) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
            if (position == end) {
                if (wait) {
                    throw new IOException("reply ended inside the compressed data");
                }
                return;
            }
            int count = end - position;
            // The copy buffer is allocated once at the size of buffer, so any piece fits.
            if (input == null) {
                input = new byte[buffer.length];
            }
            System.arraycopy(buffer, position, input, 0, count);
            // The whole piece is taken at once, so run may read the next one while the decoder
            // works on the copy.
            position = end;
            inputLeft += count;
            notifyAll();
            decoder.setInput(input, 0, count);
        }
    }

    private void close() {
        Socket s;
        synchronized (this) {
            // The socket is read under the same lock run uses to publish it, and notifyAll wakes
            // run's wait for the buffer so it can see closed.
            closed = true;
            s = socket;
            notifyAll();
        }
        if (s != null) {
            try {
                // The socket is closed outside the lock, so a connect or read blocked in run is
                // broken off without this call waiting on the connection's lock.
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    final boolean isDone() {
        return done;
    }

    final boolean isSecure() {
        return secure;
    }

    final ServerAddress getAddress() {
        return address;
    }

    final String getStatusText() {
        return status;
    }
}
