/*
 * Starts a DownloadTask directly, over the page transport or plain HTTP.
 */
package com.opera.mini;

/**
 * Part of the script stand-in, for the start command: plays the calls the missing core makes
 * into the Java side where no native id leads, here a download the script starts
 * (com.opera.mini.DownloadTask), through the page server or over HTTP.
 */
public final class CoreStandIn {
    private CoreStandIn() {
    }

    /** Starts download id of url into path, through the page transport unless http. */
    public static void download(int id, String url, String path, boolean http) {
        AppUtils.proxyMode = !http;
        new DownloadTask(url, url, id, path, -1, true).start();
    }
}
