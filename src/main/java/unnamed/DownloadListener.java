package unnamed;

public interface DownloadListener {
	public void onStatusChanged(DownloadInfo info);

	public void onProgress(DownloadInfo info);
}
