/*
 * Sends an HTTP GET or POST to a fixed URL with the Apache HttpClient, retrying until a response
 * handler yields a non-null result or the attempt budget in retryCount runs out. Each attempt
 * builds a fresh client, applies timeouts, schemes, headers and the proxy, and wraps the caller's
 * handler in RetryResponseHandler. That wrapper shares state with this class: it zeroes retryCount
 * when a null result comes with a status outside RETRYABLE_CODES, which ends the loop after the
 * current attempt. Headers, the connection manager and keepConnection must be set before execute
 * is called.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpRequester {

  /**
   * These are the status codes, stored as boxed Integers, for which a null handler result still
   * allows another attempt. Any other code with a null result stops retrying.
   */
  static final Set RETRYABLE_CODES = new HashSet();

  static {
    RETRYABLE_CODES.add(408);
    RETRYABLE_CODES.add(504);
    RETRYABLE_CODES.add(507);
    RETRYABLE_CODES.add(509);
  }

  private final String url;

  private final Map headers = new HashMap();

  /**
   * This is the attempt budget, and it is volatile because RetryResponseHandler writes it during
   * execute. Once set to 0 it stays 0, so later execute calls on this instance make a single
   * attempt.
   */
  volatile int retryCount = 5;

  private ClientConnectionManager connectionManager;

  /**
   * When this is false, each attempt shuts down the client's connection manager, including one
   * passed to setConnectionManager.
   */
  private boolean keepConnection;

  public HttpRequester(String url) {
    this(url, 5);
  }

  public HttpRequester(String url, int retries) {
    this.url = url;
    this.retryCount = retries;
  }

  public final void setConnectionManager(ClientConnectionManager connManager) {
    connectionManager = connManager;
  }

  public final void setKeepConnection() {
    keepConnection = true;
  }

  /**
   * Headers are kept in a map, so a second header with the same name replaces the first.
   */
  public final void addHeader(String name, String value) {
    headers.put(name, value);
  }

  public final Object execute(ResponseHandler responseHandler) {
    return executeWithRetry(null, responseHandler);
  }

  public final Object execute(String postBody,
                              ResponseHandler responseHandler) {
    return executeWithRetry(postBody, responseHandler);
  }

  private Object executeWithRetry(String postBody,
                                  ResponseHandler responseHandler) {

    int retry = 0;
    Object result = null;
    // The do-while always makes at least one attempt, even when retryCount is 0 or negative. An
    // exception and a null result both count as failed attempts. With 5 retries and repeated 504
    // responses that give null results, five attempts are made and null is returned.
    do {
      try {
        result = executeOnce(postBody, responseHandler);
      } catch (final Exception ignore) {
      }
      if (result != null)
        break;
      retry++;
    } while (retry < retryCount);

    return result;
  }

  private Object executeOnce(String postBody,
                             ResponseHandler responseHandler) throws IOException {

    DefaultHttpClient httpClient = null;
    HttpUriRequest request = null;
    final Context ctx = AppContext.getContext();
    try {
      if (connectionManager != null) {
        httpClient = new DefaultHttpClient(connectionManager, null);
      } else {
        httpClient = new DefaultHttpClient();
      }
      HttpParams httpParameters = new BasicHttpParams();
      // 设置连接超时和 Socket 超时
      HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
      HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
      httpClient.setParams(httpParameters);

      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
      final Scheme http = new Scheme("http",
          PlainSocketFactory.getSocketFactory(), 80);
      final Scheme https = new Scheme("https", sf, 443);

      // Registering both schemes on the client's registry lets plain and TLS URLs use the default
      // ports 80 and 443.
      httpClient.getConnectionManager().getSchemeRegistry().register(http);
      httpClient.getConnectionManager().getSchemeRegistry().register(https);

      final Object result;
      // Wrapping the caller's handler lets a non-retryable status stop the loop in
      // executeWithRetry.
      final ResponseHandler decoratingResponseHandler = new RetryResponseHandler(this, responseHandler);
      request = createRequest(postBody, responseHandler);
      ProxyUtils.applyProxy(httpClient, ctx, request.getURI());
      result = httpClient.execute(request, decoratingResponseHandler);
      return result;
    } finally {
      if (request != null) {
        try {
          // The request is aborted once the attempt ends, and an UnsupportedOperationException
          // from that call is ignored.
          request.abort();
        } catch (final UnsupportedOperationException ignore) {
        }
      }
      if (httpClient != null && !keepConnection) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

  private HttpUriRequest createRequest(String body,
                                       ResponseHandler responseHandler) throws IOException {
    HttpUriRequest request;
    // Any non-null body, even "", makes a POST with a string entity, while null makes a GET.
    if (body != null) {
      final HttpPost req = new HttpPost(url);
      req.setEntity(new StringEntity(body));
      request = req;
    } else {
      request = new HttpGet(url);
    }
    if (responseHandler instanceof HttpStreamHelper) {
      request.setHeader("Accept-Encoding", "gzip");
    }
    // Caller headers are set after the gzip header, so an Accept-Encoding header given to
    // addHeader replaces it.
    for (final Iterator itr = headers.entrySet().iterator(); itr.hasNext(); ) {
      final Map.Entry entry = (Map.Entry) itr.next();
      request.setHeader((String) entry.getKey(), (String) entry.getValue());
    }
    return request;
  }
}
