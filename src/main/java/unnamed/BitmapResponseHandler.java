/*
 * Decodes the body of a successful HTTP response into an Android bitmap, using the shared stream
 * helper for the status check and gzip handling.
 */
package unnamed;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public final class BitmapResponseHandler extends HttpStreamHelper implements ResponseHandler {
    @Override
    public final Object handleResponse(HttpResponse httpResponse) throws IOException {
        InputStream stream = getInputStream(httpResponse);
        
        // A null stream means the response had no usable body, so the handler returns null instead
        // of a bitmap.
        if (stream == null) {
            return null;
        }
        
        return BitmapFactory.decodeStream(stream);
    }
}
