package com.opera.mini;

/**
 * The browser's settings, as the platform hands them out.
 */
public interface BrowserSettings {
}
