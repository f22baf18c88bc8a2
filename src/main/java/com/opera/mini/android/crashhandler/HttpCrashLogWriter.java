/*
 * Streams a crash report as a multipart/form-data POST body over a URLConnection opened in the
 * constructor. Parts are separated by a random UUID boundary. writeParam emits a complete text
 * field, writeFile opens a file part only when the name changes, and write appends raw bytes to
 * whichever part is open. finish writes the closing boundary and closes the output; only after
 * that can readResponse read the server reply.
 */
package com.opera.mini.android.crashhandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

@SuppressWarnings("all")
public final class HttpCrashLogWriter implements CrashLogWriter {
    private final String boundary;
    /**
     * Name of the open file part. Empty means no file part is open, so the next writeFile starts
     * one.
     */
    private String lastFileName;
    private DataOutputStream outputStream = null;
    private URLConnection connection = null;

    public HttpCrashLogWriter(String serverUrl) throws IOException {
        this.boundary = UUID.randomUUID().toString();
        this.lastFileName = "";
        connection = new URL(serverUrl).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        // Getting the output stream connects, so a network failure surfaces here as an
        // IOException. openLogWriter turns that into a skipped report.
        outputStream = new DataOutputStream(connection.getOutputStream());
    }

    @Override
    public final void writeFile(String fileName, String content) throws IOException {
        // Repeated calls with the same name append to the current part without a new header.
        if (!("" + lastFileName).equals(fileName)) {
            lastFileName = fileName;
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                    + fileName + "\"\r\n");
            outputStream.writeBytes("Content-Type: application/octet-stream\r\n");
            outputStream.writeBytes("\r\n");
        }
        write(content);
    }

    @Override
    public final void write(String str) throws IOException {
        // Content is encoded as UTF-8, while the headers go through writeBytes, which keeps only
        // the low byte of each char.
        byte[] bytes = str.getBytes("UTF-8");
        outputStream.write(bytes, 0, bytes.length);
    }

    @Override
    public final void writeParam(String name, String value) throws IOException {
        // A param ends any open file part, so a later writeFile with the same name opens a new
        // part.
        lastFileName = "";
        outputStream.writeBytes("--" + boundary + "\r\n");
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        outputStream.writeBytes(value + "\r\n");
    }

    @Override
    public final void finish() throws IOException {
        lastFileName = "";
        // The boundary followed by -- marks the end of the multipart body.
        outputStream.writeBytes("--" + boundary + "--\r\n");
        outputStream.flush();
        outputStream.close();
    }

    @Override
    public final String readResponse() throws IOException {
        if (connection == null) {
            throw new IOException("URL Connection is not initialized");
        }
        StringBuilder sb = new StringBuilder();
        // An IOException from getInputStream propagates to the caller; one raised while reading
        // yields null. Lines are joined without separators.
        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        try {
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
            return null;
        } finally {
            br.close();
        }
        return sb.toString();
    }
}
