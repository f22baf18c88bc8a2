/*
 * Stand-in for the page server (it renders pages and is not rebuilt): a plain TCP server that
 * reads the request frames com.opera.mini.PageConnection sends and answers in the packet layout PageConnection
 * reads (int length and bytes, 0 at the end). A download (int slot 29 = 2) gets the file at the
 * URL in slot 53, fetched through the JVM's proxy setting (the HTTP server stand-in) from the
 * offset in int slot 37, in the chunk framing DownloadTask parses; any other request gets the
 * record stream the test set, deflated (raw) when the request asks for encoding 1.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class PageServerStandIn implements Closeable {
    /** Each request received: int slots by index, string slots by index + 1000. */
    public final List<Map<Integer, Object>> requests = new CopyOnWriteArrayList<>();
    /** The reply body of requests other than downloads. */
    public volatile byte[] records = new byte[0];
    /** Bytes per chunk of a download. */
    public volatile int chunkSize = 700;

    private final ServerSocket server;

    public PageServerStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "PageServerStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** The URL to put in ServerConfig.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Keys: -1 for the leading int, the slot index for ints, 1000 + index for strings, and
            // 2000 + n for pairs, with n counting down.
            int encoding = in.readByte();
            Map<Integer, Object> request = new HashMap<>();
            request.put(-1, in.readInt());
            for (int n = in.readShort(); n > 0; n--) {
                request.put(in.readByte() & 0xFF, in.readInt());
            }
            for (int n = in.readShort(); n > 0; n--) {
                request.put(1000 + (in.readByte() & 0xFF), in.readUTF());
            }
            for (int n = in.readShort(); n > 0; n--) {
                request.put(2000 + n, in.readUTF() + ":" + in.readUTF());
            }
            requests.add(request);
            byte[] body = Integer.valueOf(2).equals(request.get(29))
                    ? download((String) request.get(1053), (Integer) request.getOrDefault(37, 0))
                    : records;
            if (encoding == 1) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(packed,
                        new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                    z.write(body);
                }
                body = packed.toByteArray();
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // A 2500-byte body goes as packets of 1000, 1000 and 500, then 0.
            for (int off = 0; off < body.length; off += 1000) {
                int n = Math.min(1000, body.length - off);
                out.writeInt(n);
                out.write(body, off, n);
            }
            out.writeInt(0);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private byte[] download(String url, int offset) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            in.transferTo(file);
        }
        byte[] data = file.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        // Runs at least once, so an empty file gives one empty frame flagged first and last; 1500
        // bytes in 700-byte chunks get flags C0000000, A0000000 and B0000000.
        for (int off = offset, first = 1; off < data.length || first == 1; off += chunkSize, first = 0) {
            int n = Math.min(chunkSize, data.length - off);
            boolean last = off + n >= data.length;
            out.writeInt((first == 1 ? 0xC0000000 : 0xA0000000) | (last ? 0x10000000 : 0));
            out.writeInt(n);
            out.write(data, off, n);
        }
        return reply.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
