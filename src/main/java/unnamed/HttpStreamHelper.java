/*
 * Extracts the body stream from an HTTP response for the response handlers. It returns null when
 * the response is null, its status is not 200, or it has no entity. When the Content-Encoding
 * header lists gzip, the stream is wrapped so callers read decompressed bytes.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class HttpStreamHelper {

    public static InputStream getInputStream(HttpResponse httpResponse) throws IOException {
        InputStream is = null;

        if (httpResponse == null) {
            Log.e("HttpHandlerHelper",
                    "getInputStream(), HttpHandlerHelper, HttpResponse null");
            
        } else if (200 == httpResponse.getStatusLine().getStatusCode()) {
            // This branch runs only for status 200; any other code, including other 2xx codes, is
            // logged below and yields null.
            HttpEntity httpEntity = httpResponse.getEntity();
            
            if (httpEntity != null) {
                Header header = httpEntity.getContentEncoding();
                is = httpEntity.getContent();

                if (header != null) {
                    // Check the content encoding for gzip.
                    HeaderElement[] elements = header.getElements();
                    
                    // Element names are compared ignoring case, so "GZIP" also matches; the first
                    // match wraps the stream once and ends the loop.
                    for (HeaderElement headerElement : elements) {
                        if (headerElement.getName().equalsIgnoreCase("gzip")) {
                            // Wrap the content stream in a GZip decoder.
                            is = new GZIPInputStream(is);
                            break;
                        }
                    }
                }
            }
            
        } else {
            Log.e("HttpHandlerHelper",
                    "getInputStream(), HttpHandlerHelper, response.getStatusLine().getStatusCode() error: "
                    + httpResponse.getStatusLine().getStatusCode());
        }

        return is;
    }
}
