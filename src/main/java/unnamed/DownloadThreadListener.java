package unnamed;

/**
 * Receive updated download info from the download thread.
 */
public interface DownloadThreadListener {

    /**
     * Update the downloading process by finished bytes.
     */
    void onUpdate();

    /**
     * Notify download progress.
     * 
     * @param percentage A number between zero and 1 indicating current
     *        downloading progress.
     */
    void onProgress(double percentage);

    /**
     * Notify the total content length. One thing should be noticed that it's only a hint as
     * server may send wrong value to the client.
     * 
     * @param bytes Hint of the total bytes.
     */
    void onTotalLength(long bytes);

    /**
     * This is called whenever there is a critical error, or with null
     * when the download has completed.
     * 
     * @param e The failed exception, or null on completion.
     */
    void onError(DownloadException e);

    /**
     * This is called whenever the downloaded file name is
     * changed during downloading process.
     * 
     * @param fileName The new file name to save current item.
     */
    void onFileNameChanged(String fileName);

    /**
     * If the network status changed during downloading.
     * 
     * @param state The new state.
     */
    void onStatusChanged(DownloadState state);

    /**
     * The Etag got from response header.
     * 
     * @param value The etag value.
     */
    void onEtag(String value);

    /**
     * The content type got from response header.
     * 
     * @param value Content type for the downloaded source.
     */
    void onContentType(String value);

    /**
     * The last modified time got from response header.
     * 
     * @param value When the source last modified.
     */
    void onLastModified(String value);
}
