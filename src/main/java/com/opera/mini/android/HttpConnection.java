/*
 * Adapts HttpURLConnection to the DataStore interface: the constructor prepares a request, callers
 * add headers and, for POST, write a body, then read the status and body. Reading the status or
 * body sends the request, so headers and output must come first.
 */
package com.opera.mini.android;

import com.opera.mini.DataStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public final class HttpConnection implements DataStore {
    private HttpURLConnection connection;

    public HttpConnection(String url, String method, Proxy proxy) throws IOException {
        this.connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        this.connection.setRequestMethod(method);
        this.connection.setDoInput(true);
        if ("POST".equals(method)) {
            this.connection.setDoOutput(true);
        }
        // Only the connect phase is bounded, at 30 seconds; reads keep the default, which for
        // HttpURLConnection is no limit.
        this.connection.setConnectTimeout(30000);
    }

    @Override
    public final void close() {
        this.connection.disconnect();
    }

    @Override
    public final void setRequestHeader(String name, String value) throws IOException {
        try {
            // setRequestProperty throws IllegalStateException once connected; it is rethrown as
            // IOException to fit the interface.
            this.connection.setRequestProperty(name, value);
        } catch (IllegalStateException e) {
            throw new IOException();
        }
    }

    @Override
    public final DataOutputStream openOutput() throws IOException {
        return new DataOutputStream(this.connection.getOutputStream());
    }

    /**
     * From status 400 upward the body comes from the error stream, because getInputStream throws
     * for those codes; an error with no body reads as an empty stream.
     */
    @Override
    public final DataInputStream openInput() throws IOException {
        if (this.connection.getResponseCode() >= 400) {
            InputStream error = this.connection.getErrorStream();
            return new DataInputStream(error != null ? error : new ByteArrayInputStream(new byte[0]));
        }
        return new DataInputStream(this.connection.getInputStream());
    }

    @Override
    public final int readInt() throws IOException {
        // Returns the HTTP status code, not data from the body, connecting first if needed.
        return this.connection.getResponseCode();
    }

    @Override
    public final String getHeader(String name) {
        return this.connection.getHeaderField(name);
    }
}
