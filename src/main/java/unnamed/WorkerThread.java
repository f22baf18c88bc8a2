/*
 * Runs one Runnable at minimum priority with its own single-connection HTTP manager, which tasks
 * reach through getConnectionManager. For a ThreadPoolExecutor that Runnable is the pool's worker
 * loop, so every task the thread runs shares this manager.
 */
package unnamed;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;

final class WorkerThread extends Thread
{
    private final Runnable task;
    private final SingleClientConnManager connectionManager;
    
    public WorkerThread(final Runnable task) {
        super();
        this.task = task;
        this.connectionManager = new SingleClientConnManager(null, new SchemeRegistry());
        this.setPriority(Thread.MIN_PRIORITY);
    }
    
    @Override
    public final void run() {
        try {
            this.task.run();
        } finally {
            // Shutting down in finally releases the connection even when the task throws.
            this.connectionManager.shutdown();
        }
    }
    
    public final ClientConnectionManager getConnectionManager() {
        return this.connectionManager;
    }
}
