/*
 * Checked exception carrying a DownloadError code with its message.
 */
package unnamed;

final class DownloadException extends Exception {
    public final DownloadError error;

    public DownloadException(DownloadError error, String message) {
        super(message);
        this.error = error;
    }
}
