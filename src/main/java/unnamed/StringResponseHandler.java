/*
 * Reads the body of a successful HTTP response into a string, decoded as UTF-8, and returns null
 * when the helper gives no stream.
 */
package unnamed;

import com.opera.mini.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public final class StringResponseHandler extends HttpStreamHelper implements ResponseHandler {
    @Override
    public final Object handleResponse(HttpResponse response) throws IOException {
        return readString(response);
    }
    private static String readString(HttpResponse httpResponse) throws IOException {
        String text = null;
        
        InputStream stream = null;
        InputStreamReader reader = null;
        
        try {
            stream = getInputStream(httpResponse);
            
            if (stream == null) {
                return text;
            }
            
            reader = new InputStreamReader(stream, "utf-8");
            char[] buffer = new char[1024];
            StringBuffer out = new StringBuffer();
            int read;
            
            // Reads up to 1024 characters at a time until read returns -1 at the end of the
            // stream.
            while ((read = reader.read(buffer)) > 0) {
                out.append(buffer, 0, read);
            }
            
            text = out.toString();
        } finally {
            // The reader and the raw stream both go through closeQuietly whether reading finishes,
            // throws or returns early.
            AppUtils.closeQuietly(reader);
            AppUtils.closeQuietly(stream);
        }
        
        return text;
    }
}
