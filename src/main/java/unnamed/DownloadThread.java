package unnamed;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.opera.mini.AppUtils;
import com.opera.mini.android.AppInfoProvider;
import com.opera.mini.android.Api9Utils;
import com.opera.mini.android.OupengUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadThread extends Thread {
    /**
     * volatile because pause() and cancel() are called from other threads while run() reads these
     * flags.
     */
    private volatile boolean cancelled = false;
    private volatile boolean paused = false;
    private boolean needRetry = false;
    private DownloadThreadListener listener;
    private String proxyCredentials;
    // current download file
    private File localFile;
    // local range for this download thread process
    private long contentLength;
    /**
     * bytes read in the current attempt; compared with contentLength to detect a truncated
     * response.
     */
    private long bytesRead;
    // total range for source content
    private long totalLength;
    // total downloaded length: downloadedBytes + contentLength = totalLength
    private long downloadedBytes;
    private long percent;
    private long lastPercent;
    private long lastUpdateTime;
    private long initialDelay;
    private boolean proxyAuthTried;
    private boolean networkSwitched;
    private HttpURLConnection connection;
    // download context
    private URL url;
    private String sourceUrl;
    private String etag;
    private String lastModified;
    private boolean resolveFileName;
    // available reties
    private int retryCount;
    private long previousDelay;
    private long retryDelay;

    /**
     * Constructs DownloadThread object and download data from the given url.
     */
    public DownloadThread(DownloadThreadListener listener, final String localFilePath,
                          boolean resolveFileName, String sourceUrl, String etag, String lastModified) {
        this.cancelled = false;
        this.paused = false;
        this.needRetry = false;
        this.listener = null;
        this.proxyCredentials = null;
        this.localFile = null;
        // local item info
        this.contentLength = 0L;
        this.bytesRead = 0L;
        // total item info
        this.totalLength = 0L;
        this.downloadedBytes = 0L;
        this.percent = -1;
        this.lastPercent = -1;
        this.lastUpdateTime = 0L;
        this.initialDelay = 0L;
        this.proxyAuthTried = false;
        this.connection = null;
        this.url = null;
        this.sourceUrl = null;
        this.etag = null;
        this.lastModified = null;
        this.resolveFileName = false;
        this.retryCount = 0;
        this.previousDelay = 0L;
        this.retryDelay = 1000L;
        // required parameters
        this.listener = listener;
        this.sourceUrl = sourceUrl;
        // optional parameters
        this.etag = etag;
        this.lastModified = lastModified;
        this.localFile = new File(localFilePath);
        // an existing file at this path is treated as a partial download and resumed from its
        // length.
        this.downloadedBytes = localFile.length();
        this.resolveFileName = resolveFileName;
    }

    /**
     * Resolve the filename of this download operation.
     * 
     * @param url The downloading url.
     * @return The file this download operation will save to.
     */
    private File resolveDownloadFile(final String url) {
        // reads response headers, so it must only be called after the connection has a response.
        final String contentDisposition = this.connection.getHeaderField("Content-Disposition");
        final String contentType = this.connection.getHeaderField("Content-Type");
        final String filename = DownloadUtils.guessFileName(contentDisposition, url, contentType);
        final File file = DownloadUtils.createUniqueFile(this.localFile.getParent(), filename);
        // cleared so that later retries do not create yet another unique file for the same
        // download.
        this.resolveFileName = false;
        return file;
    }

    /**
     * always throws, so callers never continue past it.
     */
    private static void handleSocketException(final Exception e) throws DownloadException {
        throw new DownloadException(DownloadError.DOWNLOAD_NEED_RETRY, "Socket Exception, becomes disconncted. " + e.getMessage());
    }

    /**
     * Transfer the data from the inputStream to the local file.
     * 
     * @param inputStream the input stream to read from.
     */
    private void transferData(InputStream inputStream) throws DownloadException {
        OutputStream out = null;
        int connTimeoutCount = 0;
        try {
            byte[] buffer = new byte[8192];
            int size;
            // append to the file when resuming a partial download
            boolean needAppend = downloadedBytes > 0;
            out = new BufferedOutputStream(new FileOutputStream(localFile, needAppend));
            while (true) {
                waitWhilePaused();
                size = 0;
                try {
                    size = inputStream.read(buffer);
                } catch (SocketTimeoutException e) {
                    handleSocketException(e);
                    if (connTimeoutCount > 10) {
                        // too many read timeouts
                        throw new DownloadException(DownloadError.CONNECTION_DISCONNECTED, "ConnectionTimeout.");
                    }
                    connTimeoutCount++;
                } catch (SocketException e) {
                    handleSocketException(e);
                } catch (IOException e) {
                    // otherwise treat as recoverable error
                    throw new DownloadException(DownloadError.DOWNLOAD_NEED_RETRY, e.getMessage());
                }
                if (size == -1) {
                    // in case we missed end of stream during some operation(s)
                    if (this.bytesRead < this.contentLength) {
                        throw new DownloadException(DownloadError.DOWNLOAD_NEED_RETRY, "Error: size is -1, maybe end of stream");
                    }
                    break;
                }
                this.bytesRead = size + this.bytesRead;
                // a file removed while downloading ends with FILE_MISSING, which is reported to
                // the listener and not retried.
                if (!this.localFile.exists()) {
                    throw new DownloadException(DownloadError.FILE_MISSING, "FILE_NOT_EXISTS");
                }
                out.write(buffer, 0, size);
                this.downloadedBytes = size + this.downloadedBytes;

                // try to mitigate jank by limiting progress change events to 5 times/s
                final long curTime = System.currentTimeMillis();
                // limits progress events to at most 5 per second.
                if (curTime - lastUpdateTime >= 200) {
                    lastUpdateTime = curTime;
                    // with an unknown total length only onUpdate() is sent, still at most once per
                    // 200 ms.
                    if (totalLength > 0 && lastPercent < 100) {
                        // e.g. 2500 of 10000 bytes gives 25, reported as 0.25; 0 is never
                        // reported, and once 100 is reached no further progress events are sent.
                        percent = downloadedBytes * 100 / totalLength;
                        if (percent != 0 && percent != lastPercent) {
                            listener.onProgress(percent / 100.);
                            lastPercent = percent;
                        }
                    } else {
                        listener.onUpdate();
                    }
                }
            }
            // closed before the final onUpdate() so all buffered data is on disk when the listener
            // sees it; a failed close (e.g. a full disk) fails the download; nulling it skips the
            // second close in finally.
            out.close();
            out = null;
            listener.onUpdate();
        } catch (IOException e) {
            throw new DownloadException(DownloadError.FILE_IOEXCEPTION, e.getMessage());
        } finally {
            AppUtils.closeQuietly(out);
        }
    }

    /**
     * Sets the delay before the download starts.
     * 
     * @param ms Delay in milliseconds before the download starts.
     */
    public final void setInitialDelay(final long ms) {
        this.initialDelay = ms;
    }

    // main thread run logic
    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // the initial delay uses the same timed wait as retries, so unpause() does not shorten it.
        waitBeforeRetry(initialDelay);
        retryCount = 0;
        boolean networkInvalid;

        do {
            // each pass starts with no retry; only a handler in the catch below can request
            // another attempt.
            needRetry = false;
            try {
                // handle any pause and cancel
                waitWhilePaused();

                if (AppInfoProvider.isNetworkConnected(AppContext.getContext())) {
                    // need pause download task when network switched between WIFI and 3G
                    if (OupengUtils.isMobileNetwork(AppContext.getContext()) && networkSwitched) {
                        this.pause();
                        // need update notification icon and text during the network status changed
                        listener.onStatusChanged(DownloadState.NETWORK_SWITCHED);
                    }
                    networkSwitched = OupengUtils.isWifiConnected(AppContext.getContext());
                }

                try {
                    url = new URL(sourceUrl);
                } catch (MalformedURLException e) {
                    throw new DownloadException(DownloadError.UNHANDLED_ERROR, "Generate URL failed");
                }
                Proxy selectedProxy = DownloadUtils.selectProxy(sourceUrl);
                networkInvalid = true;
                try {
                    if (selectedProxy == Proxy.NO_PROXY) {
                        connection = (HttpURLConnection) url.openConnection();
                    } else {
                        connection = (HttpURLConnection) url.openConnection(selectedProxy);
                    }
                    if (URLUtil.isHttpsUrl(this.sourceUrl) && connection instanceof HttpsURLConnection) {
                        DownloadUtils.configureHttps((HttpsURLConnection) this.connection);
                    }
                    // both connect and read time out after 30 s.
                    connection.setConnectTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setReadTimeout(30000);
                    // set request headers
                    final String referer = null;
                    if (!TextUtils.isEmpty(referer)) {
                        connection.setRequestProperty("Referer", referer);
                    }
                    final String userAgent = null;
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    if (!TextUtils.isEmpty(proxyCredentials)) {
                        connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
                        connection.setRequestProperty("Proxy-Authorization", "Basic "
                                + com.opera.mini.Base64Codec.encode(proxyCredentials.getBytes(), proxyCredentials.getBytes().length));
                    }
                    // if we have a partially downloaded portion try to tell
                    // the server to only send us the remaining part
                    if (downloadedBytes > 0) {
                        // If-Range makes the server send the full body with 200 when the resource
                        // changed, instead of a range that would not fit the partial file; the
                        // ETag is preferred over Last-Modified.
                        if (!TextUtils.isEmpty(this.etag)) {
                            connection.setRequestProperty("If-Range", this.etag);
                        } else if (!TextUtils.isEmpty(this.lastModified)) {
                            connection.setRequestProperty("If-Range", this.lastModified);
                        }
                        connection.setRequestProperty("Range", "bytes=" + (downloadedBytes) + "-");
                    }
                    // deflate is only offered when the response can be decoded through the
                    // inflater stream used below, which has the same SDK check.
                    if (OupengUtils.getSdkVersion() >= 9) {
                        // gzip, identity, deflate
                        connection.setRequestProperty("Accept-Encoding", "gzip, identity, deflate");
                    } else {
                        // gzip, identity
                        connection.setRequestProperty("Accept-Encoding", "gzip, identity");
                    }
                    connection.connect();
                    networkInvalid = false;
                } catch (IOException e) {
                    throw new DownloadException(DownloadError.DOWNLOAD_NEED_RETRY, "Connection fails. " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    networkInvalid = true;
                } catch (UnsupportedOperationException e) {
                    networkInvalid = true;
                } catch (ClassCastException e) {
                    networkInvalid = true;
                }
                if (networkInvalid) {
                    throw new DownloadException(DownloadError.UNHANDLED_ERROR, "Failed to establish net connection.");
                }

                int status;
                try {
                    status = connection.getResponseCode();
                } catch (IOException e) {
                    throw new DownloadException(DownloadError.UNHANDLED_SERVER_STATUS, "Get statusCode failed.");
                }
                // handle headers Etag and Last modified
                String etag = connection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(etag)) {
                    this.listener.onEtag(etag);
                }
                String lastModified = connection.getHeaderField("Last-Modified");
                if (!TextUtils.isEmpty(lastModified)) {
                    this.listener.onLastModified(lastModified);
                }
                switch (status) {
                    case HttpURLConnection.HTTP_PARTIAL:
                        // retryCount only limits consecutive failures; any response that gets this
                        // far restarts the delay sequence at 1000 ms.
                        resetRetryState(); // reset retry state if we got here
                        break;
                    case HttpURLConnection.HTTP_OK:
                        resetRetryState(); // reset retry state if we got here
                        // CMCC may push a vnd.wap.wmlc page instead of the requested content
                        if (DownloadUtils.isCmccNetwork()
                                && "application/vnd.wap.wmlc".equalsIgnoreCase(DownloadUtils.extractMimeType(connection.getContentType()))) {
                            throw new DownloadException(DownloadError.DOWNLOAD_RESTART, "CMCC pushs vnd.wap.wmlc");
                        }
                        // we got whole content so delete partial data
                        if (downloadedBytes > 0) {
                            downloadedBytes = 0;
                            localFile.delete();
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // basic authentication not supported
                        throw new DownloadException(DownloadError.HTTP_AUTHENTICATE_FAILED, "Got " + status + ", need basic authentication");
                    case HttpURLConnection.HTTP_PROXY_AUTH:
                        // proxy authentication needed
                        throw new DownloadException(DownloadError.PROXY_AUTHENTICATE_FAILED, "Got " + status + ", need http proxy authentication");
                    case 416:
                        // range request not possible
                        throw new DownloadException(DownloadError.RANGE_NOT_SATISFIABLE, "Requested range is not satisfiable");
                    default:
                        throw new DownloadException(DownloadError.UNHANDLED_SERVER_STATUS, "Something error " + status);
                }
                // record headers
                final String contentType = connection.getHeaderField("Content-Type");
                if (!TextUtils.isEmpty(contentType)) {
                    this.listener.onContentType(contentType);
                }

                // the content length
                contentLength = connection.getContentLength();
                bytesRead = 0L;
                // use long to avoid overflow
                totalLength = contentLength;
                if (contentLength != -1 && downloadedBytes > 0) {
                    // use long to avoid overflow
                    totalLength = contentLength + downloadedBytes;
                }
                if (totalLength > 0) {
                    this.listener.onTotalLength(totalLength);
                }
                final URL currentUrl = connection.getURL();
                final String newUrl = (currentUrl != null) ? currentUrl.toString() : null;
                final boolean redirect = newUrl != null && !newUrl.equals(this.sourceUrl);
                // resolve filename
                File file = null;
                // a resumed file keeps its name; renaming is only allowed when starting from zero
                // bytes.
                if (downloadedBytes == 0) {
                    if (redirect) {
                        file = this.resolveDownloadFile(newUrl);
                    } else if (this.resolveFileName) {
                        file = this.resolveDownloadFile(this.sourceUrl);
                    }
                }
                if (file != null && !file.getAbsolutePath().equals(this.localFile.getAbsolutePath())) {
                    this.localFile = file;
                    this.listener.onFileNameChanged(file.getAbsolutePath());
                }
                // transfer the data
                InputStream stream = null;
                try {
                    final String encoding = connection.getHeaderField("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(encoding)) {
                        stream = new GZIPInputStream(connection.getInputStream());
                    } else if ("deflate".equalsIgnoreCase(encoding) && OupengUtils.getSdkVersion() >= 9) {
                        stream = Api9Utils.createInflaterStream(connection.getInputStream());
                    } else {
                        stream = connection.getInputStream();
                    }

                    stream = new BufferedInputStream(stream);
                    transferData(stream);
                } catch (IOException e) {
                    throw new DownloadException(DownloadError.UNHANDLED_ERROR, "IOException in transferData.");
                } finally {
                    AppUtils.closeQuietly(stream);
                }
                // treat download completion if we get there
                this.listener.onError(null);
            } catch (DownloadException e) {
                switch (e.error) {
                    case DOWNLOAD_RESTART:
                        needRetry = true;
                        break;

                    case PROXY_AUTHENTICATE_FAILED:
                        // credentials are taken from the proxy error only once; a second
                        // PROXY_AUTH response ends the download.
                        if (this.proxyAuthTried) {
                            // We can be here if first authorisation failed either because proxy
                            // credentials had not been overridden first or because they were invalid.
                            // In the later case we need to fail.
                            this.listener.onError(new DownloadException(DownloadError.PROXY_AUTHENTICATE_FAILED, "Proxy authentication failed"));
                        } else {
                            this.proxyAuthTried = true;
                            final String lastProxyError = DownloadUtils.getLastProxyError();
                            final String[] proxyErrorInfo = lastProxyError == null ? null : DownloadUtils.parseProxyError(lastProxyError);
                            // Check that proxy info was returned correctly
                            if (proxyErrorInfo != null && proxyErrorInfo.length == 2) {
                                // sent as "user:password" in Base64 in the Proxy-Authorization
                                // header of the retry.
                                proxyCredentials = proxyErrorInfo[0] + ":" + proxyErrorInfo[1];
                            } else {
                                proxyCredentials = null;
                            }
                            // A second request is only meaningful if we managed to get valid proxy credentials
                            needRetry = proxyCredentials != null;
                            if (!needRetry) {
                                this.listener.onError(new DownloadException(DownloadError.PROXY_AUTHENTICATE_FAILED, "Proxy authentication failed"));
                            }
                        }
                        break;
                    case RANGE_NOT_SATISFIABLE:
                        // restart if server can't send us the range we wanted
                        this.localFile.delete();
                        this.downloadedBytes = 0;
                        needRetry = true;
                        break;
                    // falls through, so unexpected HTTP statuses are retried with the same limit
                    // and backoff as network errors.
                    case UNHANDLED_SERVER_STATUS:

                    case DOWNLOAD_NEED_RETRY:
                        // retry a limited number of times with a growing delay
                        boolean retry = retryCount < 8;
                        if (retry) {
                            needRetry = true;
                            ++retryCount;
                            // add retry delay by sum of two previous delays
                            final long delay = retryDelay + previousDelay;
                            previousDelay = retryDelay;
                            retryDelay = delay;
                            waitBeforeRetry(delay);
                            // resume from what is already on disk
                            this.downloadedBytes = this.localFile.length();
                        }
                        if (!retry) {
                            this.listener.onError(e);
                        }
                        break;

                    case INTERRUPTED:
                    case FILE_BROKEN:
                    case FILE_IOEXCEPTION:
                    case FILE_MISSING:
                    case CONNECTION_DISCONNECTED:
                        this.listener.onError(e);
                        break;

                    default:
                        this.listener.onError(e);
                        break;
                }
            } finally {
                // releases the connection of each attempt before the next retry opens a new one.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while (needRetry);
    }

    /**
     * Blocks while the download is paused and throws if it has been cancelled.
     */
    private synchronized void waitWhilePaused() throws DownloadException {
        // wait blocks until this thread is resumed or interrupted
        if (paused) {
            try {
                // Thread.wait(): Waits for either a notification or interrupt
                wait();
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        // load current "cancelled" state
        if (cancelled) {
            throw new DownloadException(DownloadError.INTERRUPTED, "Downloading has been interrupted!");
        }
    }

    /**
     * Pause the downloading thread.
     * 
     * @see #unpause().
     */
    public final synchronized void pause() {
        paused = true;
    }

    /**
     * Stop the downloading thread forever. A cancelled thread can not be started again.
     * 
     * @see #unpause().
     */
    public final synchronized void cancel() {
        /* download has to be resumed if it's paused,
         * that way we let it exit cleanly
         */
        unpause();
        // unpause() notifies while this monitor is still held, so the woken thread cannot return
        // from wait() until this method exits, and by then cancelled is already true and
        // waitWhilePaused() throws INTERRUPTED.
        cancelled = true;
    }

    /**
     * Unpause the downloading thread.
     * 
     * @see #cancel()
     */
    public final synchronized void unpause() {
        if (paused) {
            paused = false;
            // unblock waiting thread
            if (getState() == Thread.State.WAITING) {
                notify();
            }
        }
    }

    /**
     * Wait before making the next retry.
     * 
     * @param delay Delay milliseconds before the next retry.
     */
    private void waitBeforeRetry(long delay) {
        if (delay > 0) {
            // wait for some time before trying again
            try {
                synchronized (this) {
                    wait(delay);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Reset the retry state, <br/>
     * counter as {@link DownloadThread#retryCount} <br/>
     * previous delay as {@link DownloadThread#previousDelay} <br/>
     * and next delay as {@link DownloadThread#retryDelay}
     */
    private void resetRetryState() {
        retryCount = 0;
        previousDelay = 0;
        retryDelay = 1000L;
    }
}
