/*
 * Presents a page response as an InputStream whose reads are filled by an attached PageConnection.
 * read publishes the caller's buffer, offset and length, then loops: it calls the handler's
 * process and waits until setReadLength clears the buffer or the stream is closed. Streams chain
 * through next into a singly linked list that unlink edits. The stream shares the slots and state
 * arrays with its creator until release drops them. It uses slot 9 for headers, slots 53 and 90
 * for URLs and state[46] as the stop flag.
 */
package com.opera.mini;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class ResponseStream extends InputStream {
    /**
     * Value handed over together with the handler in setHandler and returned by getOffset; reads
     * here do not use it.
     */
    private int offset;
    private PageConnection connection;
    private ResponseStream next;
    /**
     * Counts retry calls that succeeded, capped at 3.
     */
    private int retryCount;
    private boolean closed;
    private int available;
    /**
     * Only decides how a closed stream ends a read: -1 instead of IOException. It does not close
     * the stream itself.
     */
    private boolean aborted;
    private int errorCode;
    private int totalBytes;
    private long startTime;
    /**
     * One-byte buffer reused by read() so single-byte reads go through the bulk path.
     */
    private byte[] singleByte;
    private boolean secure;
    /**
     * readLength, readOffset and buffer describe the pending read; buffer becomes null once
     * setReadLength delivers a result.
     */
    private int readLength;
    private int readOffset;
    private byte[] buffer;
    private Object[] slots;
    private int[] state;
    private int version;
    private Hashtable headers;

    /**
     * Takes the header table out of slot 9 and clears the slot, so the table is held only here;
     * also resets the stop flag in state[46].
     */
    ResponseStream(Object[] slots, int[] state, int version, boolean isSecure) {
        this.retryCount = 0;
        this.singleByte = new byte[1];
        this.slots = slots;
        this.state = state;
        this.version = version;
        this.secure = isSecure;
        state[46] = 0;

        this.headers = (Hashtable) slots[9];
        slots[9] = null;
    }

    final boolean isSecure() {
        return secure;
    }

    /**
     * Allows at most three retries. The first retry saves the URL in slot 53 into slot 90, and
     * later retries overwrite only slot 53. Each retry drops the handler and clears the stop flag.
     * Returns false once three retries are used up.
     */
    final boolean retry(String url) {
        boolean shouldRetry = false;

        if (retryCount < 3) {
            retryCount++;

            this.version = UrlBuilder.resolve(url, null);
            
            connection = null;

            if (retryCount == 1) {
                slots[90] = slots[53];
            }

            slots[53] = url;
            state[46] = 0;
            shouldRetry = true;
        }

        return shouldRetry;
    }

    final int getVersion() {
        return version;
    }

    final PageConnection getHandler() {
        return connection;
    }

    final void setHandler(PageConnection handler, int off) {
        connection = handler;
        offset = off;
    }

    final void clearHandler() {
        connection = null;
    }

    final void setNext(ResponseStream next) {
        this.next = next;
    }

    final ResponseStream getNext() {
        return next;
    }

    /**
     * Removes target from the list that starts at this node and returns the new head: this.next
     * when target is this, otherwise this. A target that is not in the list leaves the list
     * unchanged.
     */
    final ResponseStream unlink(ResponseStream target) {
        ResponseStream head = this;

        if (target != this) {
            ResponseStream current = this;
            
            while (current.next != null) {
                if (current.next == target) {
                    current.next = target.next;
                    target.next = null;
                    break;
                }
                
                current = current.next;
            }
        } else {
            head = this.next;
            next = null;
        }

        return head;
    }

    final int getOffset() {
        return offset;
    }

    final Object[] getSlots() {
        return slots;
    }

    final int[] getState() {
        return state;
    }

    /**
     * With consume true the table is handed over, and later calls return null.
     */
    final Hashtable takeHeaders(boolean consume) {
        Hashtable result = headers;

        if (consume) {
            headers = null;
        }

        return result;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final int getReadOffset() {
        return readOffset;
    }

    final int getReadLength() {
        return readLength;
    }

    /**
     * After release, isStopped and markStopped cannot be used, because state is gone.
     */
    final void release() {
        slots = null;
        state = null;
    }

    final boolean isReleased() {
        return slots == null;
    }

    final boolean isStopped() {
        return state[46] != 0;
    }

    final void markStopped() {
        state[46] = 1;
    }

    /**
     * Delivers a read result. Clearing buffer is what ends the wait loop in read, and notifyAll
     * wakes a reader waiting on this monitor.
     */
    synchronized final void setReadLength(int length) {
        readLength = length;
        buffer = null;
        notifyAll();
    }

    /**
     * Sets aborted without closing; a later fail still has to close the stream before read returns
     * -1.
     */
    final void abort() {
        aborted = true;
        AppUtils.signal(this);
    }

    @Override
    public final int read() throws IOException {
        // Masks the byte to 0–255 so a data byte never looks like the -1 end marker.
        return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 0xff;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        do {
            // Published again on each outer pass, since a zero result sends the request again.
            readOffset = off;
            readLength = len;
            buffer = buf;

            AppUtils.signal(this);

            while (true) {
                if (closed) {
                    if (aborted) {
                        return -1;
                    }

                    throw new IOException("read: Stream is closed.");
                }

                PageConnection handler = connection;

                // The field is copied to a local first, so a concurrent clearHandler cannot null
                // it between the check and the call.
                if (handler != null) {
                    handler.process(this);
                }

                if (buffer == null) {
                    break;
                }

                // Waits at most 1000 ms before the loop checks closed and calls the handler again.
                AppUtils.waitOn(this, 1000);
            }
        } while (readLength == 0);

        // A zero length restarts the request loop, so only a nonzero value reaches the caller.
        return readLength;
    }

    public final boolean isClosed() {
        return closed;
    }

    /**
     * Closes with an error code; a read in progress then throws IOException unless abort was
     * called first.
     */
    final void fail(int code) {
        closed = true;
        errorCode = code;

        AppUtils.signal(this);
    }

    final void setAvailable(int avail) {
        available = avail;
    }

    final int getAvailable() {
        return available;
    }

    @Override
    public final void close() {
        // Closing is delegated to PageConnection.release; this method does not set closed itself.
        PageConnection.release(this, false);
    }

    public final int getErrorCode() {
        return errorCode;
    }

    final void addBytes(int count) {
        totalBytes += count;
    }

    public final int getTotalBytes() {
        return totalBytes;
    }

    /**
     * False while no handler is attached.
     */
    public final boolean isComplete() {
        return connection == null ? false : connection.isDone();
    }

    final void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since markStartTime, cast to int.
     */
    public final int getElapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Needs an attached handler, as do getHandlerInfo and getHostPort.
     */
    public final boolean isHandlerSecure() {
        return connection.isSecure();
    }

    final ServerAddress getHandlerInfo() {
        return connection.getAddress();
    }

    /**
     * Builds "host:port", choosing the secure or plain port by the handler's own security flag,
     * not by this stream's secure field.
     */
    public final String getHostPort() {
        ServerAddress addr = connection.getAddress();
        
        return new StringBuilder().append(addr.host).append(":")
                .append(String.valueOf(connection.isSecure() ? addr.securePort : addr.port))
                .toString();
    }

    /**
     * Empty string when no handler is attached.
     */
    public final String getStatusText() {
        return connection == null ? "" : connection.getStatusText();
    }
}
