/*
 * Runs one update cycle for a single pushed-content store on a worker thread. It asks the server
 * for the store's config and saves a changed body in a temporary config file. It then downloads
 * every resource the parsed manifest lists, applies the content and deletes cached resources that
 * are no longer listed. Network calls go through request, which lazily creates one HTTP client and
 * one cookie store per run and shares one HTTP context between calls; run's finally block flushes
 * and closes them. Whatever the outcome, run schedules the next check, using the store's own
 * interval on success and a fixed retry delay otherwise.
 */
package unnamed;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.opera.mini.android.OupengUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class FetchTask implements Runnable {

    private PushedContentManager manager;
    /**
     * Created lazily by request, then closed and cleared at the end of run.
     */
    private AndroidHttpClient httpClient;
    private PersistentCookieStore cookieStore;
    private final ContentStore content;
    /**
     * Shared by every request of this task, so the cookie store attached to it applies to each
     * call.
     */
    private final HttpContext httpContext;

    FetchTask(PushedContentManager manager,ContentStore content) {
        this.manager = manager;
        httpClient = null;
        cookieStore = null;
        this.content = content;
        httpContext = new BasicHttpContext();
    }

    public final void run() {
        HttpResult result = null;
        boolean fetchSuccess = false;
        String contentType = content.getType().toString();
        try {
            String lastModified = content.getLastModified();
            // A preloaded store with no Last-Modified value only sends a HEAD request to record
            // the server's date. result stays null, so run returns below, and the finally block
            // still schedules the next check.
            if (this .content.isPreloaded()
                    && TextUtils.isEmpty(lastModified)) {
                // Only the server's Last-Modified value is recorded, nothing is downloaded
                HttpResponse resp = request(
                        this.content.buildConfigUrl(), null, true, false);
                if (resp != null) {
                    String modified = lastModifiedOf(resp);
                    if (!TextUtils.isEmpty(modified)) {
                        this .content.setLastModified(modified);
                        fetchSuccess = true;
                    }
                }
            } else {
                String url = this .content.buildConfigUrl();
                // A non-empty lastModified is sent as If-Modified-Since, so an unchanged config
                // comes back as 304 with no body.
                result = fetch(url, lastModified, false);
            }
            
            boolean isCacheValid = false;
            byte[] bytes = {0};
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Null here covers the HEAD-only path above. It also covers a fetch that could not
            // build its request, got no response, or got a status other than 200 or 304.
            if (result == null) {
                return;
            }else if(result.statusCode == HttpStatus.SC_OK && result.body != null){
                IoUtils.copy(result.body, bout);
                bytes = bout.toByteArray();
                try {
                    FileUtils.ensureDirectory(this.content.getBaseDir());
                    // The new body goes to config.tmp first; it replaces the content file only
                    // after it has been parsed and applied below.
                    IoUtils.writeToFile(new ByteArrayInputStream(bytes), PushedContentManager.configFile(this.content));

                } catch (Exception e) {}
                // Stays not ready until applyContent succeeds, so a later 304 reparses the saved
                // config instead of trusting the cache.
                this.content.setContentReady(false);
                if (result.lastModified != null) {
                    this.content.setLastModified(result.lastModified);
                }
                isCacheValid = false;
            } else if (result.statusCode == HttpStatus.SC_NOT_MODIFIED) {
                // For these two store types a 304 counts as success with no further work.
                if ("LeftScreenTopsites".equals(contentType)
                        || "LeftScreenNav".equals(contentType)) {
                    fetchSuccess = true;
                    return;
                }
                // The cache counts as valid only when the last apply completed; then nothing is
                // reparsed.
                isCacheValid = this.content.isContentReady();
                if (isCacheValid) {
                    fetchSuccess = true;
                } else {
                    File configFile = PushedContentManager.configFile(this.content);
                    // config.tmp is renamed away after each successful apply. If it is missing, it
                    // is rebuilt from the applied content file so the reparse below has input.
                    if (configFile == null || !configFile.exists()) {
                        configFile = this.content.getContentFile();
                        if (configFile.exists()) {
                            FileUtils.writeFile(
                                    this.content.getBaseDir()
                                            + "/config.tmp",
                                    FileUtils.read(configFile));
                        } else {
                            Log.e("OupengPushedContentManager",
                                    "run(), config file doesn't exist!");
                          }
                    }

                    // If neither file existed this throws FileNotFoundException, and the catch
                    // below ends the run as a failure.
                    IoUtils.copy(new FileInputStream(PushedContentManager
                            .configFile(content)), bout);
                    bytes = bout.toByteArray();
                }

            } 
            
            // Reached after a 200, or after a 304 with a stale cache; bytes holds the config to
            // parse.
            if (!isCacheValid) {
                ResourceManifest resManifest = this.content
                        .parseContent(bytes);
                // Content is applied only once every listed resource is on disk.
                if (downloadResources(resManifest)) {
                    this.content.resetHandlerVersion();

                    // On false the store stays not ready and config.tmp is kept, so the next check
                    // retries from it.
                    if (this.content.applyContent(bytes)) {
                        this.content.setCheckInterval(resManifest.interval);
                        this.content.setContentReady(true);

                        // Renaming config.tmp over the content file keeps the applied config for
                        // later 304 responses.
                        File configFile = PushedContentManager
                                .configFile(this.content);
                        if (configFile != null) {
                            configFile.renameTo(this.content.getContentFile());
                        }
                        Set resNameSet = new HashSet();
                        if (resManifest.resourceUrls != null
                                && resManifest.resourceUrls.size() > 0) {
                            // Names are taken from the last segment of each URL path, as in
                            // downloadResources; for example, a path of /img/a.png keeps a.png.
                            for (String res : resManifest.resourceUrls) {
                                URL urlRes = new URL(res);
                                resNameSet.add(new File(urlRes.getPath())
                                        .getName());
                            }

                        }
                        deleteStale(resNameSet);
                        fetchSuccess = true;
                    }
                }
            }

        } catch (MalformedURLException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // Runs on every exit, including the early returns and the caught exceptions.
            updateNextCheck(fetchSuccess);
            if (cookieStore != null) {
                cookieStore.flush();
                cookieStore = null;
            }
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        }
    }

    /**
     * Stores the next due time in milliseconds, both on the store and in the manager table that
     * fetchDue compares with the current time.
     */
    private void updateNextCheck(boolean fetchSuccess) {
        long checkInterval;
        if (fetchSuccess) {
            checkInterval = content.getCheckInterval();
        } else {
            // retry after 600 seconds
            checkInterval = 600L;

        }

        // Intervals are in seconds. A failure gives now + 600 * 1000 = now + 600000 ms; an
        // interval of 3600 gives now + 3600000 ms.
        long nextCheckTime = System.currentTimeMillis() + (checkInterval * 1000);
        this.content.setNextCheckTime(nextCheckTime);
        this.manager.nextCheckTimes.put(this.content, nextCheckTime);
    }

    /**
     * Returns a body and Last-Modified only for 200, and a bodyless result for 304. Any other
     * status, or a null from request, gives null. The body is ungzipped because request advertises
     * gzip.
     */
    private HttpResult fetch(String url, String lastModified,
                             boolean redirect) throws IOException {
        HttpResult fetchResult = null;
        HttpResponse res = request(url, lastModified, false, redirect);

        if (res == null) {
        } else {
            int statusCode = res.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                fetchResult = new HttpResult(
                        AndroidHttpClient.getUngzippedContent(res.getEntity()),
                        lastModifiedOf(res), HttpStatus.SC_OK);
            } else if (statusCode == HttpStatus.SC_NOT_MODIFIED){
                fetchResult = new HttpResult(null,null,HttpStatus.SC_NOT_MODIFIED);
            }
        }
        return fetchResult;
    }

    /**
     * Deletes every file in the resource directory whose name is not in resNameSet.
     */
    private void deleteStale(Set resNameSet) {
        Set resFiles = content.listCachedFiles();
        for (String res : (Set<String>) resFiles) {
            if (!resNameSet.contains(res)) {
                File resDir = content.getResourceDir();
                new File(resDir, res).delete();
            }
        }
    }

    /**
     * Returns true only when every listed resource exists locally afterwards; a null manifest
     * gives false and an empty list gives true. A manifest with replaceExisting set is downloaded
     * only over Wi-Fi, otherwise the whole update waits for a later check. Files already on disk
     * are not fetched again, and the first failed download or bad URL stops the loop.
     */
    private boolean downloadResources(ResourceManifest manifest) {
        if (manifest == null) {
            return false;
        }else if (manifest.resourceUrls.isEmpty()) {
            return true;
        }else {
            boolean networkAvailable = false;
            if (manifest.replaceExisting
                    && !OupengUtils.isWifiConnected(AppContext.getContext())) {
                networkAvailable = false;
            }else{
                networkAvailable = true;
            }
            
            if (networkAvailable) {
                File resDir = content.getResourceDir();
                FileUtils.ensureDirectory(resDir);
                for (String resUrl : manifest.resourceUrls) {
                    try {
                        URL url = new URL(resUrl);
                        File resFile = new File(resDir, new File(url.getPath()).getName());
                        if (!resFile.exists()
                                && !downloadFile(resUrl, resFile)) {
                            return false;
                        }
                    } catch (MalformedURLException e) {
                        return false;
                    }
                }
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Downloads without If-Modified-Since, so only a 200 yields a body. It writes to a
     * ".OupengPushedContent.tmp" sibling and then renames it, so a partly written file never has
     * the final name that downloadResources treats as already present.
     */
    private boolean downloadFile(String url, File file) {
        try {
            HttpResult result = fetch(url, null, true);
            if (result == null || result.body == null) {
                return false;
            }
            File tmpFile = new File(file.getPath() + '.'
                    + "OupengPushedContent" + ".tmp");
            IoUtils.writeToFile(result.body, tmpFile);
            tmpFile.renameTo(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the URL cannot be turned into a request; network errors propagate as
     * IOException.
     */
    private HttpResponse request(String url, String lastModified,
                                 boolean headMethod, boolean redirect) throws IOException {
        if (httpClient == null) {
            httpClient = AndroidHttpClient.newInstance("Oupeng Android Pushed Content");
        }
        HttpUriRequest req = null;
        HttpResponse resp = null;
        try {
            Uri uri = Uri.parse(url);
            // The three-argument URI constructor percent-encodes characters that are illegal in a
            // URI, which HttpGet and HttpHead would otherwise reject.
            url = new URI(uri.getScheme(), uri.getSchemeSpecificPart(),
                    uri.getFragment()).toString();
            if (headMethod) {
                req = new HttpHead(url);
            } else {
                req = new HttpGet(url);
            }
        } catch (Exception e) {
            return resp;
        }
        HttpParams params = req.getParams();
        // Both connecting and reading time out after 10 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        req.setParams(params);

        // Created once per run and registered on the shared context, so cookies set by one request
        // go out with the next.
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore(
                    "oupeng_pushedcontent_cookie_store", AppContext.getContext());
            httpContext.setAttribute("http.cookie-store", cookieStore);
        }
        
        HttpProtocolParams.setUserAgent(params, "Android; Opera Mini/"
                + DeviceInfo.getVersionNumber());

        if (!TextUtils.isEmpty(lastModified)) {
            req.setHeader("If-Modified-Since", lastModified);
        }
        // Keep-Alive is sent only for resource downloads, which pass redirect as true; config
        // requests close the connection.
        req.setHeader("Connection", (redirect ? "Keep-Alive" : "Close"));
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(req);
        ProxyUtils.applyProxy(httpClient, AppContext.getContext(), req.getURI());

        resp = httpClient.execute(req, httpContext);
        return resp;
    }

    /**
     * Reads Last-Modified only from 200 responses; any other status or a missing header gives
     * null.
     */
    private static String lastModifiedOf(HttpResponse resp) {
        String modified = null;
        if (resp != null
                && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Header modifiedHeader = resp.getFirstHeader("Last-Modified");
            if (modifiedHeader != null) {
                modified = modifiedHeader.getValue();
            }
        }
        return modified;
    }

}
