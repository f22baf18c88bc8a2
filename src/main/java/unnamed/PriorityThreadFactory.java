/*
 * Thread factory that gives every new thread the same fixed priority, which is normal priority by
 * default.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
    private final int priority;

    public PriorityThreadFactory() {
        this(Thread.NORM_PRIORITY);
    }
    
    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }
    
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // A value outside MIN_PRIORITY..MAX_PRIORITY makes setPriority throw
        // IllegalArgumentException here.
        thread.setPriority(priority);
        
        return thread;
    }
}
