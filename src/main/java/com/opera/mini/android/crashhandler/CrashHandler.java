/*
 * Installs crash reporting and writes each report through a CrashLogWriter. init wraps the
 * existing default uncaught-exception handler and, from API 8, gives the native library a log
 * path. Java crashes arrive through handleUncaughtException and native ones through
 * handleNativeCrash. Both open a fresh writer, write the header and the crash data, then call
 * finishReport. StrictMode is relaxed around each report because the report does file and network
 * work on the calling thread. logWriter is shared static state that is replaced for every report.
 */
package com.opera.mini.android.crashhandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.opera.mini.android.OupengUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class CrashHandler {
    private static final String TAG = CrashHandler.class.getName();
    private static StrictModeGuard strictModeGuard;

    /**
     * openLogWriter replaces this at the start of each report, and sendLog writes to whichever
     * writer is current.
     */
    private static CrashLogWriter logWriter;
    private static native void nativeInit(String logFilePath);
    static native void performNativeCrash();
    private static native void sendNativeCrashInfo();

    static {
        // The native library is loaded only from API 8, which matches the nativeInit guard in
        // init.
        if (OupengUtils.getSdkVersion() >= 8) {
            System.loadLibrary("ch");
        }
    }

    /**
     * Dumps every live thread, then appends the crashing thread with the throwable's own trace.
     * The crashing thread can therefore appear twice: once from getAllStackTraces and once last.
     */
    static void handleUncaughtException(Thread thread, Throwable throwable) {
        List<ThreadDump> threads = new ArrayList<ThreadDump>();
        addAllThreads(threads);
        threads.add(new ThreadDump(thread, throwable));
        sendCrashReport(threads);
    }

    /**
     * Keeps the previous default handler so that it still runs after a report is sent.
     */
    public static void init(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportingExceptionHandler(Thread
                .getDefaultUncaughtExceptionHandler()));
        if (OupengUtils.getSdkVersion() >= 8) {
            nativeInit(new File(context.getFilesDir(), "crash_java.log").getAbsolutePath());
        }
        getStrictModeGuard().relaxPolicy();
        CrashExtrasProvider.init(context);
        getStrictModeGuard().restorePolicy();
    }

    // Called from native code.
    private static void sendLog(String str) throws IOException {
        // Ignores the text when no writer has been opened yet or the text is empty.
        if (logWriter != null && !TextUtils.isEmpty(str)) {
            logWriter.write(str);
        }
    }

    // Called from native code.
    private static void handleNativeCrash() {
        getStrictModeGuard().relaxPolicy();
        // The report body here comes from sendNativeCrashInfo. An IOException from the header
        // still reaches finishReport.
        if (openLogWriter()) {
            try {
                writeReportHeader();
                sendNativeCrashInfo();
            } catch (IOException e) {
            } finally {
                finishReport();
            }
        }
        getStrictModeGuard().restorePolicy();
    }

    /**
     * Returns false when the writer cannot be created, e.g. the connection fails to open, and the
     * caller then skips the report. On failure the previous writer is left in logWriter.
     */
    private static boolean openLogWriter() {
        try {
            if (isLoggingEnabled()) {
                logWriter = new HttpCrashLogWriter(CrashExtrasProvider.getCrashUploadUrl());
            } else {
                logWriter = new ConsoleLogWriter();
            }
            return true;
        } catch (IllegalAccessError e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created once on first use and shared by every report.
     */
    private static StrictModeGuard getStrictModeGuard() {
        if (strictModeGuard == null) {
            strictModeGuard = StrictModeGuard.create();
        }
        return strictModeGuard;
    }

    /**
     * Thread.getAllStackTraces includes the calling thread itself.
     */
    private static void addAllThreads(List<ThreadDump> threads) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            threads.add(new ThreadDump(entry.getKey(), entry.getValue()));
        }
    }

    // Uploads only when the build number is not a "$" placeholder.
    private static boolean isLoggingEnabled() {
        return !"40384".startsWith("$");
    }

    /**
     * synchronized so that crashes on different threads cannot interleave writes on the shared
     * logWriter. Each thread is written in three chunks: the Java info header, a Registers heading
     * with no body, and the stack trace.
     */
    static synchronized void sendCrashReport(List<ThreadDump> tds) {
        getStrictModeGuard().relaxPolicy();
        if (openLogWriter()) {
            try {
                writeReportHeader();
                for (ThreadDump td : tds) {
                    StringBuilder sb = new StringBuilder();
                    // For example, thread id 12 gives [[Thread: 12]].
                    sb.append(String.format("[[Thread: %d]]\n", td.getThreadId()));
                    String header = td.getHeader();
                    sb.append("[[Java info]]\n");
                    sb.append(header);
                    sb.append("\n");
                    logWriter.write(sb.toString());
                    sb = new StringBuilder();
                    sb.append("[[Registers]]\n");

                    logWriter.write(sb.toString());
                    sb = new StringBuilder();
                    String stackTrace = td.getStackTrace();
                    sb.append("[[Stack trace]]\n");
                    sb.append(stackTrace);
                    sb.append("\n");
                    logWriter.write(sb.toString());
                }
            } catch (IOException e) {
            } finally {
                finishReport();
            }
        }
        getStrictModeGuard().restorePolicy();
    }

    /**
     * Closes the body, then reads the server reply. A failure in either step is dropped so the
     * caller can go on to restore StrictMode.
     */
    private static void finishReport() {
        try {
            logWriter.finish();
            String response = logWriter.readResponse();
            if (isLoggingEnabled()) {
                Log.e(TAG, "send crash info, response " + response);
            }
        } catch (IOException e) {
        }
    }

    /**
     * The order builds the multipart body: the email and url params come first, then the log file
     * part. The library list and metadata are written as raw chunks into that same file part.
     */
    private static void writeReportHeader() throws IOException {
        logWriter.writeParam("email", CrashExtrasProvider.getSupportEmail());
        logWriter.writeParam("url", CrashExtrasProvider.getLatestUrl());
        String version = "XX.XX";
        // Keeps the leading major.minor of the version name, e.g. 7.5.3 gives 7.5. A name that
        // does not start with digits keeps XX.XX.
        Matcher matcher = Pattern.compile("(^[0-9]+\\.[0-9]+)").matcher(
                CrashExtrasProvider.getVersionName());
        if (matcher.lookingAt()) {
            version = matcher.group(0);
        }
        logWriter.writeFile(
                CrashExtrasProvider.getCrashLogFileName(),
                String.format("OPERA-CRASHLOG V1 %s %s %s Android %s/%s\n\n",
                        "Mini", version, "40384", CrashExtrasProvider.getLibraryDir(),
                        CrashExtrasProvider.getAndroidCodename()));
        writeLoadedLibraries();

        String metadata = CrashExtrasProvider.getMetadata();
        logWriter.write("[metadata]\n" + metadata + "\n");
    }

    // Writes the executable mappings of this process, last one first.
    private static void writeLoadedLibraries() throws IOException {
        logWriter.write("[Used libraries]\n");
        String line;
        List<String> libraries = new ArrayList<String>();
        int pid = android.os.Process.myPid();
        String mapFile = String.format("/proc/%d/maps", pid);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(mapFile));
        while ((line = bufferedReader.readLine()) != null) {
            // For 32-bit addresses, a maps line begins with a 17-character address range, so
            // column 20 is the execute flag of the permissions. Each kept line is that range plus
            // the text from column 49 on.
            if (line.length() >= 50 && line.charAt(20) == 'x') {
                line = line.substring(0, 17) + " " + line.substring(49) + "\n";
                libraries.add(line);
            }
        }
        bufferedReader.close();
        for (int i = libraries.size() - 1; i >= 0; i--) {
            logWriter.write(libraries.get(i));
        }
        logWriter.write("\n");
    }
}
