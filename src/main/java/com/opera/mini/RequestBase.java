/*
 * Runs one page-server request from execute. fillPlatformInfo fills fresh 114-entry arrays, and
 * subclasses may add to them. PageConnection.request sends the arrays, and the reply stream, after
 * wrapStream, becomes a DataInputStream for parseBody. parseBody is expected to call readHeader
 * first. Both an error through the two-argument sendResult and a failing header status go to
 * handleError, which by default passes them on to the three-argument sendResult.
 */
package com.opera.mini;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A request to the page server run on its own thread: fillPlatformInfo fills its 114 slots,
 * PageConnection carries it, parseBody reads the reply. A reply opens with a header: status int (0 for success),
 * message UTF, a short count and that many header lines (UTF); another status goes to
 * handleError and ends the request.
 */
abstract class RequestBase extends CallbackThread {
    private final String userAgent;
    private final int mode;
    private final int form;
    private final String url;
    private final boolean staticData;

    RequestBase(String ua, int mode, int form, String url, boolean staticData, int type) {
        super(url, type);
        this.userAgent = ua;
        this.mode = mode;
        this.form = form;
        this.url = url;
        this.staticData = staticData;
    }

    @Override
    protected final void execute() throws IOException {
        Object[] slots = new Object[114];
        int[] state = new int[114];
        fillPlatformInfo(slots, state);
        // Requests here are never secure. The frame's version int is what UrlBuilder.resolve
        // returns for the URL.
        ResponseStream rs = PageConnection.request(slots, state, UrlBuilder.resolve(url, null), false);
        try {
            parseBody(new DataInputStream(wrapStream(rs)));
        } finally {
            rs.close();
        }
    }

    /** The URL (slot 53), the user agent (54), the request kind (int 29), form and static flag. */
    protected void fillPlatformInfo(Object[] slots, int[] state) {
        slots[53] = url;
        slots[54] = userAgent;
        state[29] = mode;
        state[30] = form;
        // The static flag goes out as 1 or 0; a 0 slot is left out of the frame entirely.
        state[31] = staticData ? 1 : 0;
    }

    protected InputStream wrapStream(InputStream in) {
        // By default the reply is read as it arrives; a subclass can put a filter stream between
        // it and parseBody.
        return in;
    }

    protected abstract void parseBody(DataInputStream in) throws IOException;

    protected abstract void reportError(int code, String message);

    /** Pushes the code, the message and the header lines for the event the subclass posts. */
    protected void handleError(int code, String message, Vector headers) {
        sendResult(code, message, headers);
    }

    @Override
    protected final void sendResult(int code, String message) {
        // Errors from this path reach handleError with null headers, so an override of handleError
        // sees every error, whether it came from a header or not.
        handleError(code, message, null);
    }

    final void readHeader(DataInputStream in) throws IOException {
        int status = in.readInt();
        String message = in.readUTF();
        Vector headers = new Vector();
        // The count is a signed short, so zero or a negative count reads no lines.
        for (int n = in.readShort(); n > 0; n--) {
            headers.addElement(in.readUTF());
        }
        if (status != 0) {
            // The error is reported before cancel, and readHeader then returns normally to its
            // caller.
            handleError(status, message, headers);
            cancel();
        }
    }

    /** Runs the script event with what was pushed since the call began. */
    final void postEvent(int event) {
        Application.instance.postEvent(event);
    }
}
