/*
 * A sink for one crash report, used once: params and file content first, then finish, then
 * readResponse.
 */
package com.opera.mini.android.crashhandler;

import java.io.IOException;

public interface CrashLogWriter
{
    void writeFile(String fileName, String content) throws IOException;

    void writeParam(String name, String value) throws IOException;

    void write(String str) throws IOException;

    void finish() throws IOException;

    String readResponse() throws IOException;
}
