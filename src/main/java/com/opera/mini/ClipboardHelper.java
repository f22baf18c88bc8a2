/*
 * Sets, reads and checks clipboard text through an object that every method casts to
 * android.text.ClipboardManager, so it must be one.
 */
package com.opera.mini;

import android.text.ClipboardManager;

public final class ClipboardHelper {
    private Object clipboard;

    public ClipboardHelper(final Object clipboard) {
        this.clipboard = clipboard;
    }

    public final void setText(final String text) {
        ((ClipboardManager) clipboard).setText(text);
    }

    public final String getText() {
        return ((ClipboardManager) clipboard).getText().toString();
    }

    public final boolean hasText() {
        return ((ClipboardManager) clipboard).hasText();
    }

}
