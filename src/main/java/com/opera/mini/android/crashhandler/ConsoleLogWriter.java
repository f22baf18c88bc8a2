/*
 * Sends a crash report to the Android log instead of uploading it. Every file body, raw chunk and
 * parameter is logged at error level under one tag. finish only clears the remembered file name,
 * and readResponse always returns null because there is no server reply.
 */
package com.opera.mini.android.crashhandler;

import android.util.Log;

public final class ConsoleLogWriter implements CrashLogWriter {
    private String lastFileName;

    public ConsoleLogWriter() {
        lastFileName = "";
    }

    @Override
    public final void writeFile(String fileName, String content)
    {
        // The name is only remembered here; unlike the HTTP writer, nothing extra is logged when
        // it changes.
        if (!("" + lastFileName).equals(fileName))
            lastFileName = fileName;
        Log.e("ConsoleCrashLogger", content);
    }

    @Override
    public final void write(String str) {
        Log.e("ConsoleCrashLogger", str);
    }

    @Override
    public final void writeParam(String name, String value)
    {
        lastFileName = "";
        Log.e("ConsoleCrashLogger", "Param " + name + " = " + value);
    }

    @Override
    public final void finish() {
        lastFileName = "";
    }

    @Override
    public final String readResponse() {
        return null;
    }
}
