package unnamed;

import android.os.Build;

import com.opera.mini.android.Api9Utils;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the registered content stores and runs their fetches on a single low-priority worker
 * thread.
 */
public final class PushedContentManager {

    private static PushedContentManager instance;

    private final Set<ContentStore> registered = new HashSet<ContentStore>();
    final Map nextCheckTimes = new Hashtable();
    private final ThreadPoolExecutor executor;

    static File configFile(ContentStore content) {
        return new File(content.getBaseDir(), "config.tmp");
    }

    public static PushedContentManager getInstance() {
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new PushedContentManager();
        }
    }

    /**
     * Queues work only when the worker is idle and its queue is empty, so at most one round of
     * fetches is in flight. A store is due once the current time passes its time in
     * nextCheckTimes, in milliseconds.
     */
    public final void fetchDue() {
        BlockingQueue queue = executor.getQueue();
        if (queue.isEmpty() && executor.getActiveCount() <= 0) {
            for (ContentStore content : registered) {
                Long time = (Long) nextCheckTimes.get(content);
                if (System.currentTimeMillis() > time) {
                    executor.execute(new FetchTask(this, content));
                }
            }
        }
    }

    /**
     * Seeds the store's due time from its own next-check time. A handler version of 0 or less
     * clears the cached content and Last-Modified, so the next fetch is sent without
     * If-Modified-Since.
     */
    public final void register(ContentStore content) {
        registered.add(content);
        nextCheckTimes.put(content, content.getNextCheckTime());
        if (content.getHandlerVersion() <= 0) {
            content.clearCache();
            content.setLastModified(null);
        }
    }

    private PushedContentManager() {
        // One core thread, one maximum and an unbounded queue, so fetch tasks always run one after
        // another.
        executor = new ThreadPoolExecutor(1, 1, 30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue());
        // allowCoreThreadTimeOut needs API level 9; on those versions the idle thread exits after
        // 30 seconds.
        if (Build.VERSION.SDK_INT >= 9) {
            Api9Utils.allowCoreThreadTimeOut(executor, true);
        }
        executor.setThreadFactory(new PriorityThreadFactory(Thread.MIN_PRIORITY));
    }
}
