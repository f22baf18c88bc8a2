/*
 * Reports the crash first and waits one second. It then passes the same thread and throwable to
 * the handler it replaced, if there was one, so normal crash handling still runs.
 */
package com.opera.mini.android.crashhandler;

@SuppressWarnings("all")
public final class CrashReportingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportingExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        CrashHandler.handleUncaughtException(thread, throwable);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
