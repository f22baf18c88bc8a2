package com.opera.mini;

/**
 * A browser tab, as the platform hands out the current tab and the home page.
 */
public interface Tab {
}
