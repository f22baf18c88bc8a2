/*
 * Single-method contract through which an APK download URL is offered to an installer.
 */
package com.opera.mini.android;

/**
 * Installs an APK from its URL; true when it took the URL.
 */
public interface ApkInstaller {
    boolean install(String url);
}
