/*
 * Process-wide static server URL, path, title and certificate bytes, null until assigned.
 */
package com.opera.mini;

public final class ServerConfig {

    public static String serverUrl;
    public static String serverPath;
    public static String serverTitle;
    public static byte[] certificate;

}
