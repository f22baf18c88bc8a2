/*
 * Applies download-thread events for one DownloadTask to its DownloadInfo, file and state. Most
 * events are posted to the task's Handler, so info updates, file swaps and setState calls run on
 * that Handler's thread in the order they were posted. Only onProgress acts at once, on the
 * caller's thread. A null exception passed to onError means success: the task becomes COMPLETED,
 * is registered with DownloadManager2, and is checked against an MD5 taken from its URL when the
 * info carries a valid MD5 or ETag.
 */
package unnamed;

import com.opera.mini.Application;

import java.io.File;

final class DownloadCallback implements DownloadThreadListener {
	/**
	 * The task whose handler, info, file, thread and listener every callback reads or replaces.
	 */
	final DownloadTask task;

	DownloadCallback(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onFileNameChanged(final String path) {
		// The file at the old recorded path is deleted before task.file and the saved path switch
		// to the new one, so the old partial file is not left behind.
		task.handler.post(new Runnable() {
			public void run() {
				String localPath = task.info.getLocalPath();
				File f = new File(localPath);
				if (f.exists()) {
					f.delete();
				}
				task.file = new File(path);
				task.info.setLocalPath(task.file.getAbsolutePath());
				task.info.save();
			}
		});
	}

	@Override
	public void onTotalLength(final long contentLength) {
		task.handler.post(new Runnable() {
			public void run() {
				// The size is filled in only when none is known yet (total size zero or negative);
				// a size already recorded is kept.
				if (task.hasNoLength()) {
					task.info.setTotalSize(contentLength);
					// The VM call is made only while the application instance exists and is not
					// closed. RuntimeExceptions are swallowed, so the size already stored in info
					// stays set.
					if (Application.instance != null && !Application.instance.isClosed()) {
						try {
							Application.instance.beginCall();
							Application.breamVm.ipush(task.info.getId());
							Application.breamVm.ipush((int) contentLength);
							Application.instance.dispatch(99);
						} catch(RuntimeException e) {
						}
					}
				}
			}
		});
	}

	/**
	 * Not posted to the handler: progress is stored and the listener is notified on whatever
	 * thread calls this.
	 */
	@Override
	public void onProgress(double percent) {
		task.info.setProgress(percent);
		if (task.listener != null) {
			task.listener.updateProgress(task.info);
		}
	}

	@Override
	public void onError(final DownloadException exception) {
		task.handler.post(new Runnable() {
			public void run() {
				// Clearing the thread first means a later resume() sees no thread and starts a
				// fresh one from offset zero.
				task.thread = null;
				if (exception != null) {
					switch (exception.error) {
					case UNHANDLED_SERVER_STATUS:
						task.setState(DownloadState.FAILED, false);
						break;
					case HTTP_AUTHENTICATE_FAILED:
						task.setState(DownloadState.FAILED, false);
						break;
					case PROXY_AUTHENTICATE_FAILED:
						task.setState(DownloadState.FAILED, false);
						break;
					case FILE_BROKEN:
						task.setState(DownloadState.FILE_BROKEN, false);
						break;
					case FILE_MISSING:
						task.setState(DownloadState.FAILED, false);
						break;
					case FILE_IOEXCEPTION:
						task.setState(DownloadState.FAILED, false);
						break;
					// An interrupt changes no state. The partial file is removed only when the
					// task is already DELETED, as after delete() cancels a running thread.
					case INTERRUPTED:
						if (task.info.getState() == DownloadState.DELETED) {
							if (task.file != null) {
								task.file.delete();
							}
						}
						break;
					// The only error that yields DISCONNECTED; hasFailed() still counts it as
					// failed, and setState shows the disconnected toast.
					case DOWNLOAD_NEED_RETRY:
						task.setState(DownloadState.DISCONNECTED, false);
						break;
					case CONNECTION_DISCONNECTED:
						task.setState(DownloadState.FAILED, false);
						break;
					default:
						task.setState(DownloadState.FAILED, false);
						break;
					}
				} else {
					task.setState(DownloadState.COMPLETED, false);
					DownloadManager2.getInstance().registerCompleted(task.info);

					if (DownloadHelper.isValidMd5(task.info.getMd5()) || DownloadHelper.isValidEtag(task.info.getEtag())) {
						// verifyMd5 returns true when the URL has no usable d5 parameter, so this
						// dispatch happens only on an actual mismatch.
						if (!task.verifyMd5() && Application.instance != null && !Application.instance.isClosed()) {
							try {
								Application.instance.beginCall();
								Application.breamVm.apush(Application.breamVm.wrapString(task.info.getUrl()));
								Application.instance.dispatch(104);
							} catch (RuntimeException e) {
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onEtag(final String etag) {
		task.handler.post(new Runnable() {
			public void run() {
				task.info.setEtag(etag);
			}
		});
	}

	@Override
	public void onLastModified(final String lastModified) {
		task.handler.post(new Runnable() {
			public void run() {
				task.info.setLastModified(lastModified);
			}
		});
	}

	@Override
	public void onContentType(final String contentType) {
		task.handler.post(new Runnable() {
			public void run() {
				task.info.setContentType(contentType);
			}
		});
	}

	@Override
	public void onStatusChanged(final DownloadState state) {
		task.handler.post(new Runnable() {
			public void run() {
				task.setState(state, false);
			}
		});
	}
}
