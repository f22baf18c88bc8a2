/*
 * One static helper with no state. resolve makes the URL absolute and reduces it to
 * String.hashCode, so two spellings that resolve to the same string share a key.
 */
package com.opera.mini;

import java.net.URI;

/**
 * Makes a request's URL absolute and keys it for the page server.
 */
final class UrlBuilder {
    private UrlBuilder() {
    }

    /**
     * Resolves url against base (none: url as it is, "http://" added when it has no scheme) and
     * returns the key the page server knows the resource by: the hash of the absolute URL.
     */
    static int resolve(String url, String base) {
        if (url == null) {
            return 0;
        }
        String absolute = url;
        if (base != null) {
            // URI.create throws IllegalArgumentException for a base it cannot parse.
            absolute = URI.create(base).resolve(url).toString();
        } else if (url.indexOf("://") < 0) {
            absolute = "http://" + url;
        }
        return absolute.hashCode();
    }
}
