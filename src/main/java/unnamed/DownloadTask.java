/*
 * Controls one download: it holds the DownloadInfo, the local file and the DownloadThread, and
 * turns start, pause, resume and delete calls into thread actions and state changes. Every state
 * change goes through setState, which updates the info, notifies the listener unless silent, and
 * reports a numeric status to the application VM. DownloadCallback feeds thread events back into
 * these same fields and methods.
 */
package unnamed;

import android.os.Handler;
import android.text.TextUtils;

import com.opera.mini.Application;
import com.opera.mini.android.AppInfoProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadTask {
	/**
	 * Created with the task, so it binds to the constructing thread's Looper; every thread event
	 * except progress runs here.
	 */
	final Handler handler = new Handler();
	/**
	 * Null until a thread is started, and reset to null by onError; resume() uses this to decide
	 * whether to start a new thread.
	 */
	DownloadThread thread = null;
	DownloadInfo info = null;
	File file = null;

	DownloadListener listener;

	public DownloadTask(DownloadInfo info) {
		this.info = info;
		this.file = new File(this.info.getLocalPath());
	}

	public final void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns zero while no total size is known, otherwise the current length of the local file.
	 */
	public final long getDownloadedBytes() {
		if (hasNoLength()) {
			return 0;
		} else {
			return file.length();
		}
	}

	public final boolean isNetworkSwitched() {
		return info.getState() == DownloadState.NETWORK_SWITCHED;
	}

	final void setState(DownloadState state, boolean silent) {
		info.setState(state);
		// When the server never sent a length, the finished file's length becomes the total size.
		if (state == DownloadState.COMPLETED && hasNoLength()) {
			info.setTotalSize(file.length());
		}
		if (listener != null && !silent) {
			listener.onStatusChanged(info);
		}

		// Status codes pushed to the VM: 0 for NOT_START and IN_PROGRESS, 1 for PAUSED,
		// DISCONNECTED and NETWORK_SWITCHED, 2 for COMPLETED, and the default 3 for FAILED,
		// DELETED and FILE_BROKEN.
		int status = 3;
		switch (state) {
		case PAUSED:
		case DISCONNECTED:
		case NETWORK_SWITCHED:
			status = 1;
			break;
		case NOT_START:
		case IN_PROGRESS:
			status = 0;
			break;
		case COMPLETED:
			status = 2;
			break;
		}

		if (Application.instance != null && !Application.instance.isClosed()) {
			try {
				Application.instance.beginCall();
				Application.breamVm.ipush(info.getId());
				Application.breamVm.ipush(status);
				Application.instance.dispatch(38);
			} catch(RuntimeException e) {
			}
		}

		if (state == DownloadState.DISCONNECTED) {
			DownloadManager2.getInstance().showDisconnectedToast();
		}

		if (state == DownloadState.NETWORK_SWITCHED) {
			if (Application.instance != null && !Application.instance.isClosed()) {
				try {
					Application.instance.beginCall();
					Application.instance.dispatch(101);
				} catch(RuntimeException e) {
				}
			}
		}

		if (state == DownloadState.COMPLETED) {
			DownloadHelper.handleCompleted(info);
		}
	}

	/**
	 * The offset is handed to the thread as its initial delay: start() passes 100 and resume()
	 * passes 0.
	 */
	private void startThread(long offset) {
		DownloadCallback callback = new DownloadCallback(this);
		String localPath = info.getLocalPath();
		boolean resumable = info.isResumable();
		String remoteUrl = info.getUrl();
		String etag = info.getEtag();
		String lastModified = info.getLastModified();
		thread = new DownloadThread(callback, localPath, resumable, remoteUrl,
				etag, lastModified);
		thread.setInitialDelay(offset);
		thread.start();
	}

	public final void stopThread() {
		if (thread != null) {
			thread.cancel();
		}
	}

	/**
	 * Always creates a new thread, even if one exists; only resume() can reuse an existing thread.
	 */
	public final void start() {
		startThread(100L);

		setState(DownloadState.IN_PROGRESS, false);
	}

	/**
	 * Only an IN_PROGRESS task pauses; in any other state the call does nothing. silent suppresses
	 * only the listener notification.
	 */
	public final void pause(boolean silent) {
		DownloadState state = info.getState();
		if (state == DownloadState.IN_PROGRESS) {
			if (thread != null) {
				thread.pause();
			}
			setState(DownloadState.PAUSED, silent);
		}
	}

	public final void delete() {
		DownloadState state = info.getState();
		// A running or paused thread is only cancelled here, and the file is removed when it
		// reports INTERRUPTED, because the state is DELETED by then. In any other state the file
		// is deleted directly.
		switch (state) {
		case IN_PROGRESS:
		case PAUSED:
			stopThread();
			break;
		default:
			if (file != null) {
				file.delete();
			}
			break;
		}

		setState(DownloadState.DELETED, false);
	}

	public final void resume() {
		DownloadState state = info.getState();
		// A null thread means none was started or the last one ended through onError, so a new one
		// starts from offset zero.
		if (thread == null) {
			startThread(0);
		} else {
			if (state == DownloadState.FILE_BROKEN) {
				// drop the broken file and download it again from the start
				file.delete();
				startThread(0);
			} else if (state == DownloadState.DELETED) {
				startThread(0);
			} else {
				// Any other state with a thread still set is unpaused rather than restarted.
				thread.unpause();
			}
		}
		setState(DownloadState.IN_PROGRESS, false);
	}

	public final boolean hasFailed() {
		return (info.getState() == DownloadState.FAILED || info.getState() == DownloadState.DISCONNECTED);
	}

	public final boolean isReady() {
		// Non-streaming downloads are always ready; streaming ones are ready only once the local
		// file exists.
		return !info.isStreaming() || (file != null && file.exists());
	}

	final boolean hasNoLength() {
		return info.getTotalSize() <= 0;
	}

	/**
	 * Finds a query part starting with d5= (case-insensitive) and compares its value with the
	 * file's MD5, ignoring case. Example: ?a=1&D5=abc splits into a=1 and D5=abc, so abc is
	 * compared. The method returns true on a malformed URL, when there is no query or no such
	 * part, and when the part has an empty value or extra = signs, since these give other than two
	 * pieces.
	 */
	final boolean verifyMd5() {
		try {
			URL url = new URL(info.getUrl());
			String query = url.getQuery();
			if (!TextUtils.isEmpty(query)) {
				String[] parts = query.split("&");
				for (String part : parts) {
					if (!TextUtils.isEmpty(part)
							&& part.toLowerCase().startsWith("d5=")) {
						String[] values = part.split("=");
						if (values.length == 2) {
							String md5 = AppInfoProvider.computeMd5(file);
							return values[1].equalsIgnoreCase(md5);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
		}
		return true;
	}
}
