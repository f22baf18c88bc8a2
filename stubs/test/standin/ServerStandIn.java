/*
 * Stand-in for the servers the app talks to (content server cp.example, icon server
 * icons.acme.example, crash-report server, download origins): a JDK HttpServer on 127.0.0.1 that
 * the app reaches through the JVM's proxy setting (http.proxyHost/http.proxyPort), so no host
 * name in the code changes. It serves files from a folder, one subfolder per host, with
 * Last-Modified/If-Modified-Since (304), ETag, Range/If-Range (206, 416) and extra headers from a
 * "NAME.headers" file beside a file (e.g. Content-Disposition; a Location line there makes the
 * answer a 302 redirect); it stores what is POSTed; it
 * answers the icon request with a PNG it draws at the asked size; and it can send bodies slowly
 * (chunkDelayMs), as a slow origin does.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ServerStandIn {

    /** A request the stand-in answered. */
    public static final class Request {
        public final String method;
        public final String url;
        public final int status;
        public final String range;
        public final byte[] body;

        Request(String method, String url, int status, String range, byte[] body) {
            this.method = method;
            this.url = url;
            this.status = status;
            this.range = range;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + url + " -> " + status + (range != null ? " (" + range + ")" : "");
        }
    }

    private final HttpServer server;
    private final File root;
    /**
     * Holds a null for each request still being answered, so requests() lists answers in arrival
     * order, not finishing order.
     */
    private final List<Request> requests = new ArrayList<>();
    private String oldProxyHost;
    private String oldProxyPort;
    /** When above 0, bodies go out in 8 KB chunks this many milliseconds apart. */
    public volatile int chunkDelayMs;

    /** Starts serving root on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public ServerStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        server.stop(0);
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The file that serves host and path, e.g. file("cp.example", "/Favorites/config.xml"). */
    public File file(String host, String path) {
        return new File(new File(root, host), path);
    }

    /** Writes a file to serve, creating its folders. */
    public File put(String host, String path, byte[] data) throws IOException {
        File f = file(host, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** The requests answered so far, in the order they arrived. */
    public synchronized List<Request> requests() {
        List<Request> answered = new ArrayList<>();
        for (Request r : requests) {
            if (r != null) {
                answered.add(r);
            }
        }
        return answered;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String range = ex.getRequestHeaders().getFirst("Range");
        byte[] body = null;
        int index;
        synchronized (this) {
            index = requests.size();
            // The slot is taken before the answer is made, fixing this request's place in the
            // list.
            requests.add(null);
        }
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : hostOf(ex.getRequestHeaders().getFirst("Host"));
            String method = ex.getRequestMethod();
            if ("POST".equals(method) || "PUT".equals(method)) {
                body = readAll(ex.getRequestBody());
                status = 200;
                send(ex, status, new byte[0], false);
            } else if ("icons.acme.example".equals(host) && uri.getPath().endsWith("/site_icon")) {
                status = 200;
                ex.getResponseHeaders().set("Content-Type", "image/png");
                send(ex, status, drawIcon(param(uri, "w"), param(uri, "h"), param(uri, "url")), "HEAD".equals(method));
            } else {
                status = serveFile(ex, file(host, uri.getPath()), range, "HEAD".equals(method));
            }
            synchronized (this) {
                requests.set(index, new Request(method, uri.toString(), status, range, body));
            }
            System.out.println("server: " + method + " " + uri + " -> " + status);
        } finally {
            ex.close();
        }
    }

    private int serveFile(HttpExchange ex, File f, String range, boolean head) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, new byte[0], head);
            return 404;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        // Cut to whole seconds, as HTTP dates carry, so an If-Modified-Since that is echoed back
        // compares equal.
        long modified = f.lastModified() / 1000 * 1000;
        String lastModified = httpDate(modified);
        String etag = "\"" + data.length + "-" + modified + "\"";
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        File extra = new File(f.getPath() + ".headers");
        if (extra.isFile()) {
            for (String line : Files.readAllLines(extra.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    ex.getResponseHeaders().set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        if (ex.getResponseHeaders().containsKey("Location")) {
            send(ex, 302, new byte[0], head);
            return 302;
        }
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        // A Range request skips the 304 and goes on to the range check.
        if (since != null && range == null && parseDate(since) >= modified) {
            ex.sendResponseHeaders(304, -1);
            return 304;
        }
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        // An If-Range that matches neither the ETag nor the Last-Modified text drops the Range,
        // sending the whole file with 200.
        boolean rangeValid = ifRange == null || ifRange.equals(etag) || ifRange.equals(lastModified);
        if (range != null && range.startsWith("bytes=") && rangeValid) {
            String[] bounds = range.substring(6).split("-", -1);
            // For 2000 bytes, bytes=-500 gives 1500-1999, bytes=100- gives 100-1999, and
            // bytes=100-5000 is clipped to 100-1999.
            long start = bounds[0].isEmpty() ? data.length - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
            long end = bounds[0].isEmpty() || bounds[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bounds[1]), data.length - 1);
            if (start >= data.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            send(ex, 206, part, head);
            return 206;
        }
        send(ex, 200, data, head);
        return 200;
    }

    private void send(HttpExchange ex, int status, byte[] data, boolean head) throws IOException {
        // A length of -1 tells HttpServer there is no body, for HEAD and empty answers.
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                // Without a delay, the whole body goes in one write.
                int step = chunkDelayMs > 0 ? 8192 : data.length;
                for (int off = 0; off < data.length; off += step) {
                    out.write(data, off, Math.min(step, data.length - off));
                    out.flush();
                    if (chunkDelayMs > 0) {
                        try {
                            Thread.sleep(chunkDelayMs);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }
            }
        }
    }

    private static String hostOf(String hostHeader) {
        if (hostHeader == null) {
            return "";
        }
        int colon = hostHeader.indexOf(':');
        return colon < 0 ? hostHeader : hostHeader.substring(0, colon);
    }

    private static String param(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String httpDate(long millis) {
        return dateFormat().format(new Date(millis));
    }

    private static long parseDate(String value) {
        try {
            return dateFormat().parse(value).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    /** A PNG of the asked size, filled with a colour taken from the site's URL. */
    static byte[] drawIcon(String w, String h, String site) throws IOException {
        // Missing sizes default to 16; a size of 0 or less becomes 1.
        int width = w == null ? 16 : Math.max(1, Integer.parseInt(w));
        int height = h == null ? 16 : Math.max(1, Integer.parseInt(h));
        int rgb = (site == null ? 0 : site.hashCode()) & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each PNG row starts with filter byte 0 (none), followed by three bytes per pixel.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        // Bit depth 8 and colour type 2 (RGB), then default compression, default filtering and no
        // interlace.
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        // The PNG chunk CRC covers the type and the data, not the length.
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
