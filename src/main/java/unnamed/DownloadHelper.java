/*
 * Static steps around downloads: resuming stopped ones, announcing finished files and checking
 * announced checksums.
 */
package unnamed;

import android.media.MediaScannerConnection;

/**
 * Steps shared by both kinds of download: what follows a completed download, and the checks on
 * the checksums a download announces.
 */
public final class DownloadHelper {
	private DownloadHelper() {
	}

	/**
	 * The script asks for the downloads that stopped to go on.
	 */
	public static void start() {
		DownloadManager2.getInstance().resumeFailedTasks();
	}

	/**
	 * A download has completed: its file is handed to the media scanner, so that galleries and
	 * players on the device list it.
	 */
	public static void handleCompleted(DownloadInfo info) {
		// No callback is given, so the scan is not awaited. A null MIME type is passed on as it
		// is.
		MediaScannerConnection.scanFile(AppContext.getContext(),
				new String[] { info.getLocalPath() },
				new String[] { info.getMimeType() }, null);
	}

	/**
	 * An MD5 is 32 hexadecimal digits.
	 */
	public static boolean isValidMd5(String md5) {
		// The pattern must cover the whole string, so 32 hex digits pass while 31 or 33 fail.
		return md5 != null && md5.matches("[0-9a-fA-F]{32}");
	}

	/**
	 * An ETag that is the MD5 of the content, quoted or not.
	 */
	public static boolean isValidEtag(String etag) {
		// Every double quote is removed, so a quoted MD5 passes, while a weak tag fails because
		// its W/ prefix remains.
		return etag != null && isValidMd5(etag.replace("\"", ""));
	}
}
