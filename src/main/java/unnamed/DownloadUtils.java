/*
 * Static helpers the download code calls while opening connections and naming files: HTTPS setup,
 * proxy choice and credentials, carrier detection, file naming and Content-Type parsing. Several
 * reach the system through AppContext, so they need it to be set.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers of the download thread: proxy, network, file name and header handling.
 */
final class DownloadUtils {
	private DownloadUtils() {
	}

	/**
	 * HTTPS downloads check certificates and host names as the platform does by default.
	 */
	static void configureHttps(HttpsURLConnection connection) {
		// Puts the process-wide defaults on this connection explicitly, replacing anything set on
		// it before.
		connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
		connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	}

	/**
	 * A file named fileName in dir that does not exist yet; if that name is taken, "-1", "-2"...
	 * is put before the extension, e.g. a.apk, a-1.apk, a-2.apk.
	 */
	static File createUniqueFile(String dir, String fileName) {
		int dot = fileName.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name, so ".nomedia" becomes ".nomedia-1".
		// Only the last dot splits, so "a.tar.gz" becomes "a.tar-1.gz".
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String extension = dot > 0 ? fileName.substring(dot) : "";
		File file = new File(dir, fileName);
		// Counts up until a free name is found; the file is not created here.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "-" + i + extension);
		}
		return file;
	}

	/**
	 * The MIME type of a Content-Type value, without parameters and in lower case, e.g.
	 * "text/html; charset=utf-8" gives "text/html".
	 */
	static String extractMimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
		return type.trim().toLowerCase(Locale.US);
	}

	/**
	 * The proxy credentials the system holds, as "user:password", or null if there are none.
	 */
	static String getLastProxyError() {
		// Reads Java system properties, so only credentials set on this process count.
		String user = System.getProperty("http.proxyUser");
		String password = System.getProperty("http.proxyPassword");
		return user == null || password == null ? null : user + ":" + password;
	}

	/**
	 * Splits "user:password" into user and password; null if there is no colon.
	 */
	static String[] parseProxyError(String error) {
		int colon = error.indexOf(':');
		// Splits at the first colon, so "u:p:q" gives user "u" and password "p:q".
		return colon < 0 ? null : new String[] { error.substring(0, colon), error.substring(colon + 1) };
	}

	/**
	 * The file name from Content-Disposition, else from the URL, with an extension that fits the
	 * content type.
	 */
	static String guessFileName(String contentDisposition, String url, String contentType) {
		// URLUtil takes the url first and the disposition second. When neither names a file, it
		// falls back to a generic name.
		return URLUtil.guessFileName(url, contentDisposition, extractMimeType(contentType));
	}

	/**
	 * True on the CMCC WAP access point, whose gateway may answer with its own pages.
	 */
	static boolean isCmccNetwork() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null and so false. The access point name is carried in the extra
		// info.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	static Proxy selectProxy(String url) {
		try {
			return ProxyUtils.selectProxy(AppContext.getContext(), new URI(url));
		} catch (URISyntaxException e) {
			// A url that cannot be parsed is fetched directly, with no proxy.
			return Proxy.NO_PROXY;
		}
	}
}
