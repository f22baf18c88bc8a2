/*
 * Works out which HTTP proxy, if any, requests should use. On SDK versions below 11 over mobile
 * data it reads the legacy android.net.Proxy setting; otherwise it asks the default ProxySelector.
 * From SDK 19 on, a timer that fires after one second detects the proxy once and caches it in
 * static fields. selectProxy and resolveHttpHost return that cache while isProxyReady holds.
 * applyProxy sets its result as the default route of an Apache HttpClient.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.opera.mini.android.OupengUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public final class ProxyUtils {
    /**
     * The last detected proxy, where null means a direct connection; it is read only when
     * isProxyReady is true.
     */
    static HttpHost proxyHost;
    static boolean updating;
    static boolean proxyDetected;
    static Timer proxyTimer;

    public static void applyProxy(HttpClient client, Context context, URI serverURI) {
        String proxy = null;
        int port = -1;
        NetworkInfo activeNetworkInfo;
        
        // The assignment inside the condition reads the active network only below SDK 11, and the
        // legacy path applies only to mobile data.
        if (OupengUtils.getSdkVersion() < 11
                && (activeNetworkInfo = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) != null
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            proxy = Proxy.getHost(context);
            port = Proxy.getPort(context);
            
        } else {
            try {
                // Only the selector's first proxy is used; an IllegalArgumentException from
                // select, such as for a null URI, leaves no proxy set.
                java.net.Proxy selected = ProxySelector.getDefault().select(serverURI).get(0);
                
                if (selected != null) {
                    SocketAddress proxyAddress = selected.address();
                    
                    // A direct entry has no address, so it falls through and the client keeps its
                    // current route.
                    if (proxyAddress != null && proxyAddress instanceof InetSocketAddress) {
                        proxy = ((InetSocketAddress) proxyAddress).getHostName();
                        port = ((InetSocketAddress) proxyAddress).getPort();
                    }
                }
            } catch (IllegalArgumentException ignore) {}
        }
        
        // Both a host and a port are required; a legacy setting with port -1 is skipped here
        // rather than given port 80 as in selectProxy.
        if (proxy != null && port != -1) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(proxy, port));
        }
    }
    
    public static void scheduleProxyDetection(final Context context) {
        if (OupengUtils.getSdkVersion() < 19) {
            return;
        }
        
        // Rescheduling cancels any detection still pending, so only the latest request runs.
        if (proxyTimer != null) {
            proxyTimer.cancel();
        }
        
        final Timer timer = new Timer();
        proxyTimer = timer;
        proxyTimer.schedule(new TimerTask() {
            public final void run() {
                // While updating is true, isProxyReady is false, so detectProxyHost computes a
                // fresh answer instead of returning the old cache.
                updating = true;
                proxyHost = detectProxyHost(context);
                proxyDetected = true;
                updating = false;
                timer.cancel();
                proxyTimer = null;
            }
        }, 1000L);
    }

    /**
     * The cache counts only once a detection has finished, none is running, and the SDK is 19 or
     * higher.
     */
    private static boolean isProxyReady() {
        return !updating && proxyDetected && OupengUtils.getSdkVersion() >= 19;
    }

    public static java.net.Proxy selectProxy(Context context, URI uri) {
        java.net.Proxy proxy;
        
        if (isProxyReady()) {
            proxy = proxyHost != null
                    ? new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost.getHostName(),
                    proxyHost.getPort()))
                    : java.net.Proxy.NO_PROXY;
                    
        } else {
            proxy = java.net.Proxy.NO_PROXY;
            
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE && OupengUtils.getSdkVersion() < 11) {
                String host = Proxy.getHost(context);
                int port = Proxy.getPort(context);
                
                if (!TextUtils.isEmpty(host)) {
                    // A configured host with no port uses 80, so a port of -1 becomes host:80.
                    if (port == -1) {
                        port = 80;
                    }
                    
                    proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
                }
            } else {
                try {
                    proxy = ProxySelector.getDefault().select(uri).get(0);
                } catch (IllegalArgumentException ignore) {}
            }
        }
        
        return proxy;
    }

    public static HttpHost detectProxyHost(Context context) {
        HttpHost host = null;
        
        try {
            // The fixed URI only feeds the proxy selector; nothing is fetched from it.
            host = resolveHttpHost(context, new URI("http://www.baidu.com/"));
        } catch (URISyntaxException ignore) {}
        
        return host;
    }

    private static HttpHost resolveHttpHost(Context context, URI uri) {
        HttpHost host = null;
        
        if (isProxyReady()) {
            host = proxyHost;
            
        } else {
            java.net.Proxy proxy = null;
            String hostName = null;
            int port = -1;
            
            try {
                proxy = selectProxy(context, uri);
                
                // Only HTTP proxies count; SOCKS and direct entries leave the host null.
                if (proxy != null && proxy.type() == java.net.Proxy.Type.HTTP) {
                    SocketAddress address = proxy.address();
                    
                    if (address instanceof InetSocketAddress) {
                        InetAddress proxyAddress = ((InetSocketAddress) address).getAddress();
                        
                        // A resolved address is used as its IP literal, so no lookup happens; an
                        // unresolved one falls back to its host name.
                        if (proxyAddress != null) {
                            hostName = proxyAddress.getHostAddress();
                        } else {
                            hostName = ((InetSocketAddress) address).getHostName();
                        }
                        
                        port = ((InetSocketAddress) address).getPort();
                    }
                }
            } catch (Exception ignore) {}
            
            if (!TextUtils.isEmpty(hostName)) {
                // A port of 0 or -1 becomes 80, so a proxy reported as host:0 yields host:80.
                if (port == -1 || port == 0) {
                    port = 80;
                }
                
                host = new HttpHost(hostName, port);
            }
        }
        
        return host;
    }
}
