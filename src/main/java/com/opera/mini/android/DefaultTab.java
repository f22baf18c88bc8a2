package com.opera.mini.android;

import com.opera.mini.Tab;

/**
 * The one tab of this platform, handed out as the current tab and as the home page.
 */
final class DefaultTab implements Tab {
}
