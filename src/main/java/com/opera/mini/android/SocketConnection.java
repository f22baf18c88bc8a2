/*
 * Adapts a plain TCP socket to DataStore: it connects when constructed, exposes the socket
 * streams, and has no HTTP headers.
 */
package com.opera.mini.android;

import android.net.Uri;

import com.opera.mini.DataStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class SocketConnection implements DataStore {
    private Socket connection;

    public SocketConnection(String hostAndPort) throws IOException {
        Uri uri = Uri.parse(hostAndPort);
        // The string is parsed as a URI, so it must carry an authority such as //host:port for
        // getHost and getPort to be set; a missing port gives -1, which Socket rejects.
        this.connection = new Socket(uri.getHost(), uri.getPort());
        // Linger of zero makes close reset the connection at once, discarding unsent data.
        this.connection.setSoLinger(true, 0);
    }

    @Override
    public final DataOutputStream openOutput() throws IOException {
        return new DataOutputStream(this.connection.getOutputStream());
    }

    @Override
    public final DataInputStream openInput() throws IOException {
        return new DataInputStream(this.connection.getInputStream());
    }

    /**
     * Reads the next int the peer sent.
     */
    @Override
    public final int readInt() throws IOException {
        // Each call wraps the stream anew and reads four big-endian bytes, throwing EOFException
        // if the peer closes first.
        return openInput().readInt();
    }

    /**
     * A raw socket carries no headers.
     */
    @Override
    public final String getHeader(String name) {
        return null;
    }

    @Override
    public final void setRequestHeader(String name, String value) throws IOException {
        throw new IOException("no headers on a socket");
    }

    @Override
    public final void close() throws IOException {
        this.connection.close();
    }
}
