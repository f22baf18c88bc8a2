/*
 * A text field laid over the page that forwards the user's input to Application.breamVm. Each
 * forward checks that Application.instance exists and is not busy. It then calls beginCall, pushes
 * arguments with apush/ipush and dispatches or invokes a numbered entry, dropping runtime errors.
 * applyInputType and applyLayout reconfigure this one view for each field it edits. Text edits,
 * IME actions, Enter and D-pad keys, and the back key each go out through their own entry, and
 * most use the tab from Application.instance.activeTabId. Touch handling keeps a stray range
 * selection from replacing the caret on touch-up.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.opera.mini.Application;

/**
 * Text view that draws itself with the appropriate fonts.
 */
public class EditView extends EditText {
    /**
     * When false, onTextChanged forwards nothing; it is set through setNotifyChanges.
     */
    private boolean notifyChanges;

    /**
     * True only while super.onTouchEvent handles an ACTION_UP; onSelectionChanged reads it.
     */
    private boolean touching = false;
    /**
     * The last collapsed caret seen during a touch-up, restored when a range selection appears.
     */
    private int lastSelection = 0;

    private TextPaint paint;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * The text last passed to notifyTextChanged, recorded even when the call is skipped because
     * the application is busy.
     */
    protected String lastText;
    /**
     * Action code sent when Enter is released on a single line. It starts at 1 and changes through
     * setEditorAction.
     */
    private int editorAction;
    /**
     * Set while the text context menu is shown, so the back key closes only the menu and not the
     * field.
     */
    protected boolean contextMenuOpen;

    public EditView(final Context context) {
        super(context);
        init();
    }

    public EditView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSelection(0, 0);

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // Text size comes from FontCache.largeSize. The background is transparent and the
        // padding is zero, so only the text and the highlight are drawn.
        paint.setTextSize(FontCache.largeSize);

        // The view copies the paint's typeface and size, so every constructor ends up with the
        // same font.
        setTypeface(paint.getTypeface());
        setTextSize(paint.getTextSize());
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setHighlightColor(0xffb0d0ff);
        setGravity(Gravity.LEFT | Gravity.TOP);
        editorAction = 1;
    }

    final void setNotifyChanges(final boolean notify) {
        notifyChanges = notify;
    }

    /**
     * Positions the view by margins inside a RelativeLayout. The params are fetched and cast once
     * and then reused, so the view must already have a RelativeLayout parent. Single-line fields
     * wrap their content height and ignore the given height, while multi-line fields use it.
     */
    final void applyLayout(final int left, final int top, final int width,
            final int height) {
        if (layoutParams == null) {
            layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        }

        final boolean multiLine = (getInputType()
                & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        layoutParams.width = width;
        layoutParams.height = !multiLine ? ViewGroup.LayoutParams.WRAP_CONTENT
                : height;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        requestLayout();
    }

    /**
     * Sends the active tab and the action code to entry 52. Nothing is sent when there is no
     * application or it is busy.
     */
    private static void notifyEditorAction(final int action) {
        if (Application.instance == null
                || Application.instance.isBusy()) {
            return;
        }
        try {
            Application.instance.beginCall();
            final int tab = Application.resolveTab(
                    Application.instance.activeTabId);
            Application.breamVm.apush(tab);
            Application.breamVm.ipush(action);
            Application.instance.dispatch(52);
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Takes the back key before the input method sees it and always consumes it. With no context
     * menu open, it hides the keyboard and the field, sends the tab and two zeros to entry 51,
     * releases the tab and sets activeTabId to 0. Either way, contextMenuOpen ends up false.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean isBack = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        if (isBack) {
            if (!contextMenuOpen) {
                AndroidPlatform.setSoftInputVisible(false);
                setVisibility(View.GONE);
                if (Application.instance != null
                        && !Application.instance.isBusy()) {
                    try {
                        Application.instance.beginCall();
                        final int tab = Application.resolveTab(
                                Application.instance.activeTabId);
                        Application.breamVm.apush(tab);
                        Application.breamVm.ipush(0);
                        Application.breamVm.ipush(0);
                        Application.instance.dispatch(51);
                        Application.releaseTab(Application.instance.activeTabId);
                        Application.instance.activeTabId = 0;
                    } catch (RuntimeException e) {
                    }
                }
                // Once activeTabId has been reset to 0 above, the activeTabId check in
                // onTextChanged keeps this clearing from being forwarded as an edit.
                setText("");
            }
            contextMenuOpen = false;
        }
        return isBack;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Keys are handled here only while the text fits on one line; in every other case they go
        // to EditText.
        if (getLineCount() == 1) {
            int action = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter sends the stored editorAction, not an IME action code.
                    notifyEditorAction(editorAction);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    cancelLongPress();
                    // Up maps to 1, down to 6 and center to 8.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        action = 6;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        action = 8;
                    } else {
                        action = 1;
                    }
                    if (Application.instance != null
                            && !Application.instance.isBusy()) {
                        try {
                            // Eight values, including the key and the event time, go to entry 71.
                            // Then the action, the key and a time one greater go to entry 72, so
                            // the second call carries a later timestamp. The time is cut to int.
                            // If the application is busy or a call throws, the key goes on to
                            // EditText.
                            Application.instance.beginCall();
                            Application.breamVm.ipush(action);
                            Application.breamVm.ipush(0);
                            Application.breamVm.ipush(0);
                            Application.breamVm.ipush(keyCode);
                            Application.breamVm.apush(0);
                            Application.breamVm.apush(0);
                            Application.breamVm.ipush(
                                    (int) event.getEventTime());
                            Application.breamVm.ipush(0);
                            Application.breamVm.invokeEntry(71);
                            Application.breamVm.ipush(action);
                            Application.breamVm.ipush(keyCode);
                            Application.breamVm.ipush(
                                    (int) event.getEventTime() + 1);
                            Application.instance.dispatch(72);
                            return true;
                        } catch (Throwable e) {
                            // disregard other errors
                        }
                    }
                    break;
            }
        }


        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        // A long Search press is consumed only when SearchKeyHandler.isEnabled() is true; other
        // long presses report not handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return SearchKeyHandler.isEnabled();
            default:
                return false;
        }
    }

    public final void setEditorAction(final int action) {
        editorAction = action;
    }

    /**
     * Maps the IME action to the code sent by notifyEditorAction: Go to 3, Next to 5, Search to 4
     * and anything else to 1. The stored editorAction is not used here.
     */
    @Override
    public void onEditorAction(final int actionCode) {
        int action;
        switch (actionCode) {
            case EditorInfo.IME_ACTION_GO:
                action = 3;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                action = 5;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                action = 4;
                break;
            default:
                action = 1;
        }
        notifyEditorAction(action);
    }

    /**
     * Builds the platform input type from the field's bit set. The low bits choose the class and
     * variation, 0x2000 disables the field and 0x1000 forces the password variation. 0x10000 and
     * 0x20000 choose word or sentence capitals, with sentences winning, and 0x40000 keeps the
     * field multi-line. Example: 0x20006 gives the text class with the URI variation and sentence
     * capitals, on a single line.
     */
    final void applyInputType(final int inputType) {
        int flags = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        int input;
        int variation;
        // The low 12 bits select the kind.
        switch (inputType & 0xfff) {
            case 3:
                input = InputType.TYPE_CLASS_NUMBER;
                variation = 0;
                break;
            case 4:
                input = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 5:
                input = InputType.TYPE_CLASS_PHONE;
                variation = 0;
                break;
            case 6:
                input = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_URI;
                break;
            default:
                input = InputType.TYPE_CLASS_TEXT;
                variation = 0;
                break;
        }

        final int flagsDisabled = 0x2000;
        final int flagsPassword = 0x1000;
        final int flagsCapWords = 0x10000;
        final int flagsCapSentences = 0x20000;
        final int flagsMultiline = 0x40000;

        // The one view serves every field, so each field is enabled unless its flag disables it.
        this.setEnabled((inputType & flagsDisabled) == 0);
        int capFlags = (inputType & flagsCapWords) != 0
                ? InputType.TYPE_TEXT_FLAG_CAP_WORDS : 0;
        if ((inputType & flagsPassword) != 0) {
            variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if ((inputType & flagsCapSentences) != 0) {
            capFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        // Capital flags apply only to single-line fields; a multi-line field keeps just the
        // multi-line flag.
        if ((inputType & flagsMultiline) != 0) {
            this.setVerticalScrollBarEnabled(true);
        } else {
            // Single-line fields also drop the font's extra top and bottom padding and the scroll
            // bar.
            this.setIncludeFontPadding(false);
            this.setVerticalScrollBarEnabled(false);
            flags = capFlags;
        }

        this.setInputType(flags | (input | variation));
    }

    /**
     * Forwards only when changes are enabled, MiniView has input active and a tab is active. It
     * sends the text up to the selection, with commit true when nothing is selected and after is
     * not -1.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        final boolean isDeleting = after == -1;
        if (notifyChanges
                && MiniView.instance != null
                && MiniView.instance.inputActive
                && Application.instance != null && Application.instance
                .activeTabId != 0) {
            notifyTextChanged(getTextBeforeSelection(text),
                    !hasSelection() && !isDeleting);
        }
    }

    /**
     * Pushes the tab, the wrapped text, 1 if the caret is at the end of that text (else 0) and the
     * commit flag, then dispatches entry 53. Example: for "abc", a caret at 3 sends 1 and a caret
     * at 1 sends 0.
     */
    protected final void notifyTextChanged(final String currentText,
            final boolean commit) {
        lastText = currentText;
        if (Application.instance == null
                || Application.instance.isBusy()) {
            return;
        }

        try {
            Application.instance.beginCall();
            final int tab = Application.resolveTab(
                    Application.instance.activeTabId);
            Application.breamVm.apush(tab);
            Application.breamVm.apush(
                    Application.breamVm.wrapString(currentText));
            int cursorPos = getSelectionStart();
            Application.breamVm.ipush(
                    cursorPos == currentText.length() ? 1 : 0);
            Application.breamVm.ipush(commit ? 1 : 0);
            Application.instance.dispatch(53);
        } catch (final RuntimeException e) {
        }
    }

    /**
     * With a selection, returns the text before its earlier end, since the start may lie after the
     * end. Example: "hello" selected from 4 back to 2 gives "he". Without a selection it returns
     * the whole text.
     */
    protected String getTextBeforeSelection(final CharSequence text) {
        final int pos = hasSelection() ? Math.min(getSelectionStart(),
                getSelectionEnd()) : text.length();
        return text.subSequence(0, pos).toString();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Marks the menu open so the next back press closes only the menu.
        contextMenuOpen = true;
        super.onCreateContextMenu(menu);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Choosing an item closes the menu, so the flag is cleared.
        contextMenuOpen = false;
        return super.onTextContextMenuItem(id);
    }

    /**
     * Tracks touch-up events so that a non-empty selection created while
     * handling such a touch is reset to the last caret position.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        touching = event.getAction() == MotionEvent.ACTION_UP;
        final boolean result = super.onTouchEvent(event);
        touching = false;
        return result;
    }

    /**
     * While a touch-up is handled, collapsed carets are recorded. A range selection instead clears
     * touching, so the setSelection below does not repeat this work, and restores the last caret
     * clamped to the text length. Example: a last caret of 10 in 6 characters becomes 6, and empty
     * text gives 0.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (touching) {
            if (selStart == selEnd) {
                lastSelection = selStart;
            } else {
                touching = false;
                final CharSequence text = getText();
                int sel = this.lastSelection;
                if (!TextUtils.isEmpty(text)) {
                    sel = sel > text.length() ? text.length() : sel;
                } else {
                    sel = 0;
                }
                lastSelection = sel;
                setSelection(lastSelection);
            }
        }
    }
}
