/*
 * Manages one file download per instance, registers it in a static id-to-task table, and runs the
 * transfer on a worker thread. start() launches a thread that executes run(). run() opens the
 * target file and requests the data, either over a direct HTTP connection or through the proxy
 * request path with a header-framed body, switching once to the fallback address if the first
 * request fails. It then copies the body in reads of at most 512 bytes and updates progress as it
 * goes. Pause, delete, failure and retry all go through abort(), which sets the stop and suspend
 * flags and closes the network streams so the loops in run() exit. updateStatus() maps state codes
 * to a DownloadState and reports them to the notifier and to the application's dispatch.
 */
package com.opera.mini;

import com.opera.mini.android.AppInfoProvider;
import com.opera.mini.android.MainActivity;
import com.opera.mini.android.OupengUtils;
import com.oupeng.mini.classic.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppContext;
import unnamed.DownloadHelper;
import unnamed.DownloadInfo;
import unnamed.DownloadManager2;
import unnamed.DownloadNotifier;
import unnamed.DownloadState;

public final class DownloadTask implements Resumable, Runnable {

    // 保存所有下载任务 id到task的映射
    static Hashtable downloads = new Hashtable();

    /**
     * Holds one of the codes below. The static resume helpers also read it, from another thread.
     */
    int state = 0;
    private static final int THREAD_CREATED = 0;
    private static final int PAUSED = 1;
    private static final int DELETED = 2;
    private static final int START_FAILED = 3;
    private static final int STARTED = 4;
    private static final int DISCONNECTED = 5;
    private static final int NETWORK_ERROR = 6;
    private static final int NETWORK_SWITCHED = 7;
    private static final int COMPLETED = 8;

    private DownloadInfo info;

    private boolean detached;

    private String url;
    private String fallbackUrl; // 下载失败的替代地址
    private int downloadId;
    private String filePath;
    /**
     * A value of -1 means the size is unknown. run() fills it in from the response header or from
     * the byte count at end of stream.
     */
    private int totalSize = -1;
    private int downloadedBytes = 0;

    // Whether the download is restartable.
    private boolean restartable = false;

    private boolean useHttp;
    private boolean resumable = true;
    private ResponseStream responseStream;
    private DataStore connection;

    private boolean stopRequested;
    private boolean suspended;
    private boolean running = false;

    /**
     * Two slots for worker threads. start() fills the first empty slot and popWorker() shifts the
     * slots when a run ends. Because run() is synchronized on this task, a second thread waits
     * until the first one returns.
     */
    private Thread[] workers = new Thread[2];

    private int retryCount = 0;
    private boolean waitingForNetwork;
    private boolean progressStarted = false;

    private static Timer sharedTimer = null;
    private static Object timerLock = new Object();

    private TimerTask retryTask = null;
    private long retryDelay = 1000;
    private long previousDelay;

    final static int DOWNLOAD_STATUS_COMPLETED = 2;

    private static final int MAX_CHUNK_SIZE = 512; // 每次读取的size

    private static final int MAX_RETRY_COUNT = 8;

    // downloadId ==> DownloadTask 的映射集合
    public static DownloadTask getById(int id) {
        // The int id is autoboxed to an Integer, which matches the key type the constructor puts
        // into the table.
        return (DownloadTask)downloads.get(id);
    }
    // 移除某个下载任务
    public static void removeById(int id) {
        downloads.remove(Integer.valueOf(id));
    }

    // 下载初始化
    DownloadTask(String url, String fallbackUrl, int id,
            String filePath, int totalSize, boolean directConnection) {
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        downloads.put(id, this);
        this.downloadId = id;
        this.filePath = filePath;
        // This is only an initial guess: run() overwrites it with the file connection's canRead()
        // result.
        restartable = !directConnection;
        useHttp = !AppUtils.proxyMode;
        // If a partial file already exists, its length is taken as the bytes already downloaded. A
        // missing or empty file gives 0.
        downloadedBytes = fileLength(filePath);
        // Only proxy-mode downloads can continue from an offset. Direct HTTP downloads always
        // start over from byte 0.
        resumable = !useHttp;
        this.totalSize = totalSize;
        info = new DownloadInfo(id, url, filePath, totalSize, directConnection);
    }

    /**
     * Returns 0 when the file is missing, empty or cannot be inspected.
     */
    private static int fileLength(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                return (int) file.length();
            }
        } catch (Exception e) {
            // ignore
        }
        return 0;
    }

    // 检查网络 是否有恢复
    @Override
    public void checkResume() {
        resumeIfWaiting();
    }

    // 开始下载的入口方法
    public void start() {
        detached = false;
        // If the task was waiting for Wi-Fi and the device is now on mobile data, the task is
        // marked NETWORK_SWITCHED and no thread is started. Otherwise the current Wi-Fi status is
        // recorded for the next check. If no network is connected, the download proceeds anyway.
        if (AppInfoProvider.isNetworkConnected(AppContext.getContext())) {
            if (OupengUtils.isMobileNetwork(AppContext.getContext())
                    && waitingForNetwork) {
                state = NETWORK_SWITCHED;
                waitingForNetwork = false;
                progressStarted = false;
                reportStatus();
                cancelRetry();
                return;
            } else {
                // 是否处于等待重新连接网络的状态
                waitingForNetwork = OupengUtils.isWifiConnected(AppContext.getContext());
            }
        }
        // The start is recorded for the statistics only on the very first start, while the state is still
        // THREAD_CREATED.
        if (state == THREAD_CREATED && filePath.endsWith(".apk")) {
            Application.platform.setStatus(url);
        }
        // Clearing suspended lets a run() that was queued after abort() go ahead instead of
        // returning at once.
        progressStarted = false;
        cancelRetry();
        suspended = false;
        synchronized (workers) {
            // If both slots are occupied, no new thread is created.
            if (workers[0] == null) {
                workers[0] = new Thread(this);
                workers[0].start();
            } else if (workers[1] == null) {
                workers[1] = new Thread(this);
                workers[1].start();
            }
        }
    }

    private void popWorker() {
        synchronized (workers) {
            workers[0] = workers[1];
            workers[1] = null;
        }
    }

    private static boolean isErrorHeader(int val) {
        // Matches values whose top bit is set and whose low 16 bits are zero. For example,
        // 0xC0000000 matches, but 0x80000001 does not.
        return val < 0 && (val & 0xFFFF) == 0;
    }
    // 强制转成无符号型的整数
    private static int toUnsigned(byte b) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return b < 0 ? b + 256 : b;
    }

    private int readHeaderInt(DataInputStream in) throws IOException {
        final byte[] buff = new byte[4];
        int length = 4;
        // Keeps reading until all four bytes have arrived, which handles short reads. If a stop is
        // requested first, the bytes not yet read stay zero.
        while (in != null && !stopRequested && length > 0) {
            length -= in.read(buff, 4 - length, length);
        }
        // Assembles the four bytes in big-endian order. For example, 00 00 02 00 gives 512.
        return (toUnsigned(buff[0]) << 24) + (toUnsigned(buff[1]) << 16)
                + (toUnsigned(buff[2]) << 8) + toUnsigned(buff[3]);
    }

    // 开始执行下载任务
    @Override
    public synchronized void run() {
        OutputStream out = null;
        DataInputStream in = null;
        FileConnection fileConnection = null;
        try {
            // abort() sets suspended, so a worker that was queued behind a paused or deleted run
            // exits here. The finally block still runs.
            if (suspended) {
                return;
            }
            stopRequested = false;
            running = true;
            // 打开一个fileconnection 用来写数据,获取一个filetransaction 连接句柄
            fileConnection = Application.fileStore.openConnection(filePath, !restartable, 3);
            restartable = fileConnection.canRead();
            filePath = fileConnection.getPath();
            int offset = 0;
            downloadedBytes = 0;
            // The task continues from the current file size only when resume() has set STARTED and
            // the task is resumable. In every other case, writing starts at offset 0 and the byte
            // count restarts from zero.
            if (state == STARTED && resumable) {
                downloadedBytes = (int) fileConnection.fileSize();
                offset = downloadedBytes;
                updateStatus();
            }
            out = fileConnection.openOutputStream(offset);
            state = STARTED;
            updateStatus();

            boolean retry = false;
            int headerNumber = -1;
            boolean canSeek = true;
            boolean partialContent = true;
            // 请求失败时改用替代地址重新执行该while
            while (!stopRequested) {
                // Drops any connection left over from the previous attempt before opening a new
                // one.
                closeStreams();
                if (useHttp) {
                    connection = Application.platform.openConnection(
                            AppUtils.normalizeUrl(url), "GET");
                    in = connection.openInput();
                    // Any HTTP status other than 200 counts as a failed request. On this path
                    // headerNumber stays -1, meaning no length is known.
                    retry = (connection.readInt() != 200);
                } else {
                    Object[] params = new Object[114];
                    int[] intParams = new int[114];
                    intParams[29] = 2;
                    // The write offset is passed in the request so that the proxy response
                    // continues where the file ends.
                    intParams[37] = offset;
                    intParams[24] |= 0x200;
                    intParams[43] |= 0x1000000;
                    params[53] = url;
                    AppUtils.prepareRequest(true);
                    responseStream = PageConnection.request(params, intParams,
                            UrlBuilder.resolve(fallbackUrl, null), true);
                    in = new DataInputStream(responseStream);
                    // 读取http response 中的前四个字节int
                    headerNumber = readHeaderInt(in);
                    // A positive header is the body length. For example, 4096 means exactly 4096
                    // bytes follow.
                    if (headerNumber > 0) {
                        retry = false;
                    } else if (isErrorHeader(headerNumber)) {
                        // 分块传输的起始头,其后是第一块的长度
                        if ((headerNumber & 0x1000000) == 0 &&
                                (headerNumber & 0x40000000) != 0) {
                            if ((headerNumber & 0x10000000) != 0) {
                                partialContent = true;
                            } else {
                                partialContent = false;
                            }
                            headerNumber = readHeaderInt(in);
                            retry = false;
                            canSeek = false;
                        } else {
                            retry = true;
                        }
                    }  else if (headerNumber < 0) {
                        retry = true;
                    } else {
                        retry = false;
                    }
                }
                // The first failure switches url to the fallback and loops once more. A failure on
                // the fallback itself retries later or fails the task.
                if (retry) {
                    if (url.equals(fallbackUrl)) {
                        retryOrFail();
                        return;
                    } else {
                        url = fallbackUrl;
                    }
                } else {
                    break;
                }
            }

            // 网络切换
            if (AppInfoProvider.isNetworkConnected(AppContext.getContext())) {
                if (OupengUtils.isMobileNetwork(AppContext.getContext())
                        && waitingForNetwork) {
                    state = NETWORK_SWITCHED;
                    waitingForNetwork = false;
                    progressStarted = false;
                    reportStatus();
                    cancelRetry();
                    return;
                }
                waitingForNetwork = OupengUtils.isWifiConnected(AppContext.getContext());
            }

            // An HTTP body announces no length here (-1); it is read to its end.
            if (canSeek && headerNumber != -1) {
                // A length that differs from the expected total makes retryOrFail() abort. That
                // sets stopRequested, so the read loop below does not run.
                if (totalSize != -1 && headerNumber != totalSize) {
                    retryOrFail();
                } else {
                    totalSize = headerNumber;
                    info.setTotalSize(totalSize);
                }
            }
            final byte[] buff = new byte[MAX_CHUNK_SIZE];
            updateStatus();
            int readLen;
            while (!stopRequested) {
                if (headerNumber != 0) {
                    // headerNumber 为 -1 时一直读到in 流的末尾为止
                    if ((readLen = in.read(buff, 0, headerNumber == -1 ? MAX_CHUNK_SIZE : (headerNumber < MAX_CHUNK_SIZE ?
                            headerNumber : MAX_CHUNK_SIZE))) == -1) {
                        // For a body with no length, end of stream defines the total.
                        if (totalSize == -1) {
                            totalSize = downloadedBytes;
                            info.setTotalSize(totalSize);
                        }
                        break;
                    }
                    try {
                        out.write(buff, 0, readLen);
                    } catch (IOException e) {
                        // fail() sets stopRequested, so the loop ends after this pass.
                        fail();
                    }
                    // 首次收到数据时重置重试计数
                    if (!progressStarted) {
                        progressStarted = true;
                        retryCount = 0;
                        previousDelay = 0;
                        retryDelay = 1000;
                    }
                    downloadedBytes += readLen;
                    // 更新下载进度信息
                    info.setProgress((double) downloadedBytes / totalSize);
                    DownloadNotifier.getInstance().updateProgress(info);
                    if (headerNumber > 0) {
                        headerNumber -= readLen;
                    }
                    // 非分块模式下已下载到总大小即完成
                    if (canSeek && downloadedBytes == totalSize) {
                        break;
                    }
                }
                // When the current length runs out, a non-chunked or partial body is finished.
                // Otherwise the next chunk header must be an error-style header with bit
                // 0x20000000 set and bit 0x1000000 clear.
                if (headerNumber == 0) {
                    if (partialContent || canSeek) {
                        totalSize = downloadedBytes;
                        info.setTotalSize(totalSize);
                        break;
                    }
                    // 读取下一块的头
                    int chunkHeader = readHeaderInt(in);
                    if (!isErrorHeader(chunkHeader) || (chunkHeader & 0x20000000) == 0
                            || (chunkHeader & 0x1000000) != 0) {
                        fail();
                        break;
                    }
                    // Once this bit is seen, the download ends the next time the chunk length
                    // reaches zero.
                    if ((chunkHeader & 0x10000000) != 0) {
                        partialContent = true;
                    }
                    headerNumber = readHeaderInt(in);
                }
                Thread.yield();
            }
            try {
                out.flush();
            } catch (IOException e) {
                fail();
            }
        } catch (Throwable error) {
            // Errors that follow a pause, a delete or a stop request are expected, because abort()
            // closes the streams. Only other errors lead to a retry or a failure.
            if (state != PAUSED && state != DELETED && !stopRequested) {
                if (resumable) {
                    scheduleRetry();
                } else {
                    fail();
                }
            }
            try {
                restartable = fileConnection.canRead();
            } catch (Throwable t) {
                // ok
            }
        } finally {
            // This final status update is what detects completion and records it, when the byte
            // count equals the total.
            updateStatus();
            AppUtils.closeQuietly(out);
            AppUtils.closeQuietly(in);
            if (fileConnection != null) {
                fileConnection.close();
            }
            closeStreams();
            // running is cleared only by finishRun(), so this call happens only when running is
            // still false here, for example on the early return at the suspended check before any
            // run has set it.
            if (!running) {
                finishRun();
            }
            popWorker();
        }
    }

    public static void resumeAllFailed() {
        // Runs off the caller's thread. It resumes every task stopped by a network switch or by
        // exhausted retries, and shows a single message if any task was resumed.
        AppUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                Set set = DownloadTask.downloads.entrySet();
                for (Object item : set) {
                    Map.Entry me = (Map.Entry) item;
                    DownloadTask task = (DownloadTask)me.getValue();
                    if (task.state == NETWORK_SWITCHED || task.state == NETWORK_ERROR) {
                        found = true;
                        task.resume();
                    }
                }
                if (found) {
                    String message = AppContext.getContext().getString(
                            R.string.noti_resume_failed_downloads);
                    Application.instance.showMessage(message);
                }
            }
        });
    }

    public static void resumeNetworkSwitched() {
        // Resumes only the tasks held back by a move to mobile data, leaving tasks that failed on
        // network errors alone.
        AppUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                Set set = DownloadTask.downloads.entrySet();
                for (Object item : set) {
                    Map.Entry me = (Map.Entry) item;
                    DownloadTask task = (DownloadTask)me.getValue();
                    if (task.state == NETWORK_SWITCHED) {
                        task.resume();
                    }
                }
            }
        });
    }

    private void reportStatus() {
        // Refreshes the status and then dispatches event 101 to the application. A
        // RuntimeException from the dispatch is swallowed.
        AppUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                updateStatus();
                if (Application.instance != null
                    && !Application.instance.isClosed()) {
                    try {
                        Application.instance.beginCall();
                        Application.instance.dispatch(101);
                    } catch (RuntimeException rex) {
                    }
                }
            }
        });
    }

    private void postStatusUpdate() {
        AppUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                updateStatus();
            }
        });
    }

    void updateStatus() {
        // Indexed by state code; codes outside 0..8 map to NOT_START.
        DownloadState[] states = {DownloadState.NOT_START, DownloadState.PAUSED,
                DownloadState.DELETED, DownloadState.FAILED, DownloadState.IN_PROGRESS,
                DownloadState.IN_PROGRESS, DownloadState.DISCONNECTED,
                DownloadState.NETWORK_SWITCHED, DownloadState.COMPLETED};
        int current = this.state;
        DownloadState state = current >= 0 && current <= 8 ? states[current] : DownloadState.NOT_START;
        // The code reported to the application differs from the stored state. Paused and
        // network-stopped tasks report 1, deleted and failed tasks report 3, and running tasks
        // report 2 when complete or 0 otherwise. COMPLETED falls to the default branch, so nothing
        // is reported for it again.
        switch (this.state) {
        case PAUSED:
        case NETWORK_ERROR:
        case NETWORK_SWITCHED:
            reportState(PAUSED);
            break;
        case DELETED:
        case START_FAILED:
            reportState(START_FAILED);
            break;
        case STARTED:
        case DISCONNECTED:
            // With an unknown total of -1, this check cannot match, because downloadedBytes is
            // never negative.
            if (downloadedBytes == totalSize) {
                reportState(DOWNLOAD_STATUS_COMPLETED);
                Application.platform.putPreference(url, filePath);
                DownloadManager2.getInstance().registerCompleted(info);
                // The task and info record COMPLETED, so these hooks run once per completion.
                this.state = COMPLETED;
                state = DownloadState.COMPLETED;
                DownloadHelper.handleCompleted(info);
                break;
            }
            reportState(THREAD_CREATED);
            break;
        default:
            break;
        }
        info.setState(state);
        // A task cancelled with detached=true stops notifying until start() clears the flag.
        if (!detached) {
            DownloadNotifier.getInstance().onStatusChanged(info);
        }
    }

    // 暂停下载线程
    public void pause() {
        cancel(false);
    }

    public void cancel(boolean detached) {
        this.detached = detached;
        // A download that cannot continue from an offset cannot be paused either. It is failed,
        // and its byte count is reset.
        if (!resumable) {
            fail();
        } else {
            state = PAUSED;
            abort();
        }
        // 将状态更新到message队列,线程串行
        postStatusUpdate();
    }

    // 重新再启动下载线程
    public void resume() {
        // STARTED is set before start() so that the new run continues from the existing file size.
        state = STARTED;
        start();
        postStatusUpdate();
    }

    // 删除一个下载任务
    public void delete() {
        downloadedBytes = 0;
        state = DELETED;
        abort();
        postStatusUpdate();
    }

    private void fail() {
        // Does not post a status update itself. Callers, or the finally block in run(), report it.
        downloadedBytes = 0; // 重置为0
        state = START_FAILED;
        abort();
    }

    public void markNetworkSwitched() {
        state = NETWORK_SWITCHED;
    }

    void resumeIfWaiting() {
        // The retry timer calls this method too. Because of the state check, a task paused or
        // deleted in the meantime is not restarted.
        if (state == DISCONNECTED || state == NETWORK_ERROR ||
                state == NETWORK_SWITCHED) {
            resume();
        }
    }

    private void retryOrFail() {
        if (resumable) {
            scheduleRetry();
        } else {
            fail();
        }
    }

    /**
     * Creates the timer lazily under a lock, so all tasks share a single timer thread.
     */
    private static Timer getTimer() {
        synchronized (timerLock) {
            if (sharedTimer == null) {
                sharedTimer = new Timer();
            }
            return sharedTimer;
        }
    }

    private void scheduleRetry() {
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount += 1;
            // The delays follow a Fibonacci-like series: 1000, 2000, 3000, 5000, 8000 ms and so
            // on, up to 34000 ms on the eighth retry.
            long next = retryDelay + previousDelay;
            previousDelay = retryDelay;
            retryDelay = next;
            state = DISCONNECTED;
            abort();
            retryTask = new TimerTask() {
                @Override
                public void run() {
                    resumeIfWaiting();
                }
            };
            getTimer().schedule(retryTask, retryDelay);
        } else {
            // After eight retries the task fails outright when the application is busy or flag bit
            // 0 is clear. Otherwise it waits in NETWORK_ERROR for resumeAllFailed() and shows a
            // toast on the UI thread.
            if (Application.instance.isBusy()
                    || (AppUtils.flags & 1) == 0) {
                fail();
            } else {
                state = NETWORK_ERROR;
                abort();
                updateStatus();
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager2.getInstance().showDisconnectedToast();
                        }
                    });
                }
            }
        }
    }

    private void cancelRetry() {
        // Also unregisters the task from connectivity tracking when flag bit 0 is set.
        if ((AppUtils.flags & 1) != 0) {
            ConnectivityTracker.unregister(this);
        }
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    private void abort() {
        cancelRetry();
        // stopRequested ends the loops in run(). suspended makes any run() that starts later
        // return at once until start() clears it.
        suspended = true;
        stopRequested = true;
        closeStreams();
    }

    /**
     * The fields are nulled after closing, so repeated calls do nothing. Errors from close are
     * ignored.
     */
    private void closeStreams() {
        if (responseStream != null) {
            AppUtils.closeQuietly(responseStream);
            responseStream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable t) {
                // ok
            }
            connection = null;
        }
    }

    public void finishRun() {
        running = false;
        // Once the file exists, the task is no longer treated as restartable.
        if (restartable && Application.fileStore.exists(filePath)) {
            restartable = false;
        }
    }

    private void reportState(final int state) {
        final int downloadId = this.downloadId;
        if (Application.instance != null && !Application.instance.isClosed()) {
            try {
                Application.instance.beginCall();
                // The id is pushed before the state, and dispatch 38 reads them in that order. The
                // call is skipped when the application is closed, and any error is ignored.
                Application.breamVm.ipush(downloadId);
                Application.breamVm.ipush(state);
                Application.instance.dispatch(38);
            } catch (Throwable ignore) {
            }
        }
    }

    public boolean isRestartable() {
        return restartable;
    }

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public boolean isResumable() {
        return resumable;
    }
}
