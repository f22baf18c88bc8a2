/*
 * A snapshot of one thread for a crash report: a text stack trace plus a header built on demand
 * from the live Thread. A Throwable gives printStackTrace output with tabs removed, causes
 * included. A StackTraceElement[] gives one frame per line.
 */
package com.opera.mini.android.crashhandler;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ThreadDump {
    private Thread thread;
    private String stackTrace;

    public ThreadDump(Thread thread, Throwable throwable) {
        this.thread = thread;

        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));

        // Removing tabs left-aligns the frame lines, e.g. "\tat a.B.c(B.java:5)" becomes "at
        // a.B.c(B.java:5)".
        this.stackTrace = writer.toString().replaceAll("\t", "");
    }

    public ThreadDump(Thread thread, StackTraceElement[] stackTrace) {
        this.thread = thread;
        this.stackTrace = formatStackTrace(stackTrace);
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder traceLines = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTrace) {
            traceLines.append(stackTraceElement.toString());
            traceLines.append("\n");
        }
        return traceLines.toString();
    }

    /**
     * Built when the report is written, so name, priority and state are the thread's values at
     * that moment, not at capture. sCount is the active count of the calling thread's group.
     */
    public final String getHeader() {
        StringBuilder header = new StringBuilder();
        header.append(String
                .format("\"%s\" prio=%d tid=%d %s",
                        thread.getName(),
                        thread.getPriority(),
                        thread.getId(),
                        thread.getState()));
        header.append("\n");
        // A thread that ended after it was listed has no group any more.
        ThreadGroup group = thread.getThreadGroup();
        header.append(String.format("group=\"%s\" sCount=%d",
                group == null ? "" : group.getName(), Thread.activeCount()));
        return header.toString();
    }

    public final long getThreadId() {
        return thread.getId();
    }

    public final String getStackTrace() {
        return stackTrace;
    }
}
