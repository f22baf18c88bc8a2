/*
 * Decorates a response handler so that HttpRequester knows whether another attempt should follow.
 */
package unnamed;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

final class RetryResponseHandler implements ResponseHandler {

    private final ResponseHandler delegate;
    private HttpRequester outer;

    RetryResponseHandler(HttpRequester outer, ResponseHandler delegate) {
        this.outer = outer;
        this.delegate = delegate;
    }

    @Override
    public final Object handleResponse(HttpResponse response) throws IOException {
        Object result = null;
        if (response != null) {
            final int code = response.getStatusLine().getStatusCode();
            result = delegate.handleResponse(response);
            // A null result with a status not in RETRYABLE_CODES, such as 404, sets the
            // requester's retryCount to 0 so no further attempt follows. A null response returns
            // null without changing the count.
            if (result == null && !HttpRequester.RETRYABLE_CODES.contains(code)) {
                outer.retryCount = 0;
            }
        }
        return result;
    }
}
