/*
 * Holds one download's state, shared between the download thread that fills it and the code that
 * reads it. State and progress are volatile, so readers on other threads see the thread's latest
 * writes. The size on disk, file name and URI are worked out from localPath on each call rather
 * than stored. save persists only the url and the path.
 */
package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * What is known of one download: its id, source URL, local file, size, state and the response
 * headers that let it resume. Shared by the direct HTTP downloads and the transport downloads.
 */
public final class DownloadInfo {
	private final int id;
	private final String url;
	/**
	 * Not final, because setLocalPath can move the download; the derived getters read it anew each
	 * time.
	 */
	private String localPath;
	private long totalSize;
	private final boolean resumable;
	private volatile DownloadState state = DownloadState.NOT_START;
	private volatile double progress;
	private String contentType;
	private String etag;
	private String lastModified;

	public DownloadInfo(int id, String url, String localPath, long totalSize, boolean resumable) {
		this.id = id;
		this.url = url;
		this.localPath = localPath;
		this.totalSize = totalSize;
		this.resumable = resumable;
	}

	public final int getId() {
		return id;
	}

	public final String getUrl() {
		return url;
	}

	public final String getLocalPath() {
		return localPath;
	}

	public final void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public final String getFileName() {
		return new File(localPath).getName();
	}

	public final Uri getUri() {
		return Uri.fromFile(new File(localPath));
	}

	/**
	 * The bytes on disk so far.
	 */
	public final long getDownloadedBytes() {
		// File.length gives 0 for a file not yet created, so a fresh download reports 0 bytes.
		return new File(localPath).length();
	}

	/**
	 * The total size in bytes; 0 or less while unknown.
	 */
	public final long getTotalSize() {
		return totalSize;
	}

	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * The share downloaded, between 0 and 1.
	 */
	public final double getProgress() {
		return progress;
	}

	public final void setProgress(double progress) {
		this.progress = progress;
	}

	public final DownloadState getState() {
		return state;
	}

	public final void setState(DownloadState state) {
		this.state = state;
	}

	public final boolean isResumable() {
		return resumable;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The MIME type of the Content-Type header without its parameters, or null if none came.
	 */
	public final String getMimeType() {
		// Goes through extractMimeType; for example, "Video/MP4; codecs=x" gives "video/mp4".
		return contentType == null ? null : DownloadUtils.extractMimeType(contentType);
	}

	/**
	 * Audio and video can be played while they download.
	 */
	public final boolean isStreaming() {
		String type = getMimeType();
		// The type is already lower case, so the prefix test needs no case handling.
		return type != null && (type.startsWith("audio/") || type.startsWith("video/"));
	}

	public final String getEtag() {
		return etag;
	}

	public final void setEtag(String etag) {
		this.etag = etag;
	}

	public final String getLastModified() {
		return lastModified;
	}

	public final void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The MD5 the source URL announces in its "d5" query parameter, or null.
	 */
	public final String getMd5() {
		// For example, a url ending in ?d5=abc gives "abc", and a url without that parameter gives
		// null.
		return Uri.parse(url).getQueryParameter("d5");
	}

	/**
	 * Keeps the source and local file of this download in the preferences, under its id.
	 */
	public final void save() {
		// Keys take the id as a prefix; for example, id 7 is kept as "7_url" and "7_path" in the
		// download_info store. Size, state and headers are not kept.
		String key = String.valueOf(id);
		PreferenceStore.putString(AppContext.getContext(), "download_info", key + "_url", url);
		PreferenceStore.putString(AppContext.getContext(), "download_info", key + "_path", localPath);
	}
}
