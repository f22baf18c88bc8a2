/*
 * Runnable posted to the UI thread that replaces an EditView's text and then moves the caret to
 * its end.
 */
package com.opera.mini.android;

/**
 * Sets an editor's text on the UI thread, with the caret at the end.
 */
final class TextUpdater implements Runnable {
    private final EditView view;
    private final String text;

    TextUpdater(EditView view, String text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        view.setText(text);
        // Runs after setText, so length() is that of the new text.
        view.setSelection(view.length());
    }
}
