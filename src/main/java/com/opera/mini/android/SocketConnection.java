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
        this.connection = new Socket(uri.getHost(), uri.getPort());
        // A zero linger makes close reset the connection at once and discard unsent data.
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

    @Override
    public final void close() throws IOException {
        this.connection.close();
    }
}
