/*
 * Performs one conditional HTTP GET for a ResourceRequest and reports the outcome to the
 * registered FetchListener objects. run builds a fresh client and sends the request with timeouts,
 * cookies and gzip support, adding If-Modified-Since when the request already knows a date. A 200
 * body goes to onResponse with its bytes, a 304 goes to onResponse with null content, and any
 * other status or any exception goes to onFailure. Listeners must be added before run, because
 * dispatch only walks the list as it stands at that moment. The cookie store and HTTP context stay
 * with the instance across runs.
 */
package unnamed;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public final class ContentFetcher implements Runnable {
    /**
     * Raw list of FetchListener objects, notified in insertion order; it is not synchronized, so
     * listeners should all be added before run starts on another thread.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Created on the first run and then reused, so later runs of this instance send cookies stored
     * from earlier responses.
     */
    private PersistentCookieStore cookieStore = null;
    /**
     * Per-instance execution context that carries the cookie store into every execute call.
     */
    private BasicHttpContext httpContext = new BasicHttpContext();
    private Context context = null;
    private ResourceRequest request = null;

    public ContentFetcher(Context context, ResourceRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public final void run() {
        // A new client is made for each run and released in the finally block, whether the fetch
        // succeeds or throws.
        AndroidHttpClient client = AndroidHttpClient.newInstance("Sample Android Cloud Message");
        try {
            try {
                HttpGet httpGet = new HttpGet(this.request.getUrl());
                HttpParams httpParams = httpGet.getParams();
                // Both the connect timeout and the socket read timeout are 10000 ms, so a stalled
                // server ends in a timeout exception that the catch below turns into onFailure.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                httpGet.setParams(httpParams);
                // "http.cookie-store" is the HttpClient context attribute for the cookie store, so
                // execute reads and writes cookies through the persistent store.
                if (this.cookieStore == null) {
                    this.cookieStore = new PersistentCookieStore("oupeng_cm_cookie_store", this.context);
                    httpContext.setAttribute("http.cookie-store", this.cookieStore);
                }
                // A remembered Last-Modified value makes the request conditional, which lets the
                // server answer 304 without a body.
                if (this.request.getLastModified() != null) {
                    Log.d("FetchDataRunnable", "FetchDataRunnable getLastmodify = " + this.request.getLastModified());
                    httpGet.setHeader("If-Modified-Since", this.request.getLastModified());
                }
                // Adds a gzip Accept-Encoding header; getUngzippedContent below unwraps the body
                // whether or not the server compressed it.
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
                ProxyUtils.applyProxy(client, this.context, httpGet.getURI());
                HttpResponse httpResponse = client.execute(httpGet, this.httpContext);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Validators are written back into the request before dispatch, so listeners that
                // keep the request see the new Last-Modified and ETag values.
                if (statusCode == 200) {
                    Header lastModifiedHeader = httpResponse.getFirstHeader("Last-Modified");
                    Header etagHeader = httpResponse.getFirstHeader("ETag");
                    if (lastModifiedHeader != null) {
                        this.request.setLastModified(lastModifiedHeader.getValue());
                    }
                    if (etagHeader != null) {
                        this.request.setEtag(etagHeader.getValue());
                    }
                    InputStream inputStream = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
                    dispatch(this.request, 200, IoUtils.readBytes(inputStream));
                } else if (statusCode == 304) {
                    // Not modified: listeners get code 304 and null content, and no body is read.
                    dispatch(this.request, 304, null);
                } else {
                    // Any status other than 200 or 304, such as 404 or 500, is reported as a
                    // failure that carries no code.
                    dispatch(this.request);
                }
            } catch (Exception e) {
                // Every exception lands here, including one thrown by a listener during the 200
                // dispatch, so a listener can receive onFailure after onResponse.
                dispatch(this.request);
                Log.e("FetchDataRunnable", e.toString());
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public final void addListener(FetchListener fetchListener) {
        this.listeners.add(fetchListener);
    }

    /**
     * Calls onResponse on each listener in order, with 200 and the read body or with 304 and null.
     */
    private void dispatch(ResourceRequest resourceRequest, int code, byte[] responseData) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((FetchListener) it.next()).onResponse(resourceRequest, code, responseData);
        }
    }

    /**
     * Failure overload: calls onFailure on each listener in order with the same request.
     */
    private void dispatch(ResourceRequest resourceRequest) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((FetchListener) it.next()).onFailure(resourceRequest);
        }
    }
}
