/*
 * Holds one process-wide instance that records a context and lets start succeed once, and only
 * after init has given it that context.
 */
package unnamed;

import android.content.Context;

/**
 * Starts the client's sync once per process, after it has been given the activity.
 */
public final class SyncManager {
    /**
     * Created lazily inside the synchronized get, so all callers share one instance.
     */
    private static SyncManager instance;

    private Context context;
    private boolean started;

    public static synchronized SyncManager get() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    /** True when this call started the sync; false before init or once it has started. */
    public synchronized boolean start() {
        // started is never reset, so later calls return false even after another init.
        if (context == null || started) {
            return false;
        }
        started = true;
        return true;
    }
}
