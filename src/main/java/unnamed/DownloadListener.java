/*
 * Receives state changes and progress updates for a download, each with its DownloadInfo.
 */
package unnamed;

public interface DownloadListener {
	public void onStatusChanged(DownloadInfo info);

	public void updateProgress(DownloadInfo info);
}
