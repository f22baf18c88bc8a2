/*
 * Holds download tasks taken from DownloadTask.downloads and asks each one to check whether it can
 * resume whenever track or onNetworkChanged runs. Tasks leave the list through unregister.
 */
package com.opera.mini;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the transport downloads that wait for the network and resumes them when it comes back.
 */
public final class ConnectivityTracker {
    private static final Vector tracked = new Vector();

    /** Tracks the current downloads and resumes those that wait, the network being there. */
    public static void track() {
        synchronized (tracked) {
            for (Enumeration e = DownloadTask.downloads.elements(); e.hasMoreElements(); ) {
                Object task = e.nextElement();
                // A task that is already tracked is not added again.
                if (!tracked.contains(task)) {
                    tracked.addElement(task);
                }
            }
        }
        onNetworkChanged();
    }

    /** The network changed: each tracked download resumes if it waits for it. */
    public static void onNetworkChanged() {
        Object[] tasks;
        synchronized (tracked) {
            // The list is copied under the lock and the tasks are called outside it, so
            // checkResume can call unregister without changing the list during the loop.
            tasks = tracked.toArray();
        }
        for (int i = 0; i < tasks.length; i++) {
            ((Resumable) tasks[i]).checkResume();
        }
    }

    /** The download no longer waits for the network. */
    public static void unregister(Resumable task) {
        synchronized (tracked) {
            tracked.removeElement(task);
        }
    }
}
