/*
 * Carries the body, Last-Modified value and status code that fetch hands back to run.
 */
package unnamed;

import java.io.InputStream;

final class HttpResult {

    InputStream body;
    String lastModified;
    int statusCode;

    public HttpResult(InputStream body, String lastModified,int statusCode) {
        this.body = body;
        this.lastModified = lastModified;
        this.statusCode = statusCode;
    }

}
