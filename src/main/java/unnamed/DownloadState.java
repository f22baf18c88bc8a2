/*
 * Lifecycle states of a download; all() returns a fresh copy of the values array.
 */
package unnamed;

public enum DownloadState {
	NOT_START,
	IN_PROGRESS,
	PAUSED,
	FAILED,
	COMPLETED, 
	DELETED, 
	DISCONNECTED, 
	NETWORK_SWITCHED, 
	FILE_BROKEN;

	public static DownloadState[] all() {
		return values().clone();
	}
}
