package com.opera.mini;

import java.net.URI;

/**
 * Where the page server listens: its host, its plain port and its secure port.
 */
final class ServerAddress {
    final String host;
    final int port;
    final int securePort;

    /**
     * An explicit port in the URL serves both kinds of connection; without one they are 80 and 443.
     */
    ServerAddress(String serverUrl) {
        URI uri = URI.create(serverUrl);
        host = uri.getHost();
        port = uri.getPort() == -1 ? 80 : uri.getPort();
        securePort = uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
