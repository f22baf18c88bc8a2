/*
 * Address-bar editor. setUrl posts each text change to the UI thread, and a caret asked for
 * through setPendingSelection is applied inside the next text change that can hold it.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The editor of the address field. It shows the page URL, green on a secure page, and keeps the
 * caret the float bar asks for while the bar's insert changes the text.
 */
public class URLEditView extends EditView {
    /**
     * -1 means no caret is waiting; onTextChanged resets it to -1 once the caret is used.
     */
    private int pendingSelection = -1;

    public URLEditView(final Context context) {
        super(context);
    }

    public URLEditView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public URLEditView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The caret to place once the next change of the text is applied. */
    final void setPendingSelection(final int selection) {
        pendingSelection = selection;
    }

    /** Shows the URL with the caret at its end, on the UI thread. */
    public final void setUrl(final String url, final boolean secure) {
        post(new Runnable() {
            @Override
            public void run() {
                // 0xff008000 is opaque green.
                setTextColor(secure ? 0xff008000 : Color.BLACK);
                // setText runs onTextChanged, which may apply a waiting caret, but the next step
                // then moves the caret to the end anyway.
                setText(url);
                setSelection(length());
            }
        });
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        // The text is sent with the pending caret already in place.
        if (pendingSelection >= 0 && pendingSelection <= text.length()) {
            final int selection = pendingSelection;
            // Cleared before setSelection, so the caret is applied only once. A caret beyond the
            // new text is not used and stays waiting for a later change.
            pendingSelection = -1;
            setSelection(selection);
        }
        // The base handler runs after the caret is placed, so it sees the requested caret.
        super.onTextChanged(text, start, before, after);
    }
}
