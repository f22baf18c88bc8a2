/*
 * Reasons a download can fail or stop.
 */
package unnamed;

public enum DownloadError {
    UNHANDLED_ERROR,
    UNHANDLED_SERVER_STATUS,
    HTTP_AUTHENTICATE_FAILED,
    PROXY_AUTHENTICATE_FAILED,
    RANGE_NOT_SATISFIABLE,
    CONNECTION_DISCONNECTED,
    FILE_IOEXCEPTION,
    DOWNLOAD_RESTART,
    INTERRUPTED,
    DOWNLOAD_NEED_RETRY,
    FILE_BROKEN,
    FILE_MISSING;

    /**
     * Returns a fresh array of all constants, so callers may change it freely.
     */
    public static DownloadError[] copyValues() {
        return values().clone();
    }
}
