/*
 * A bar of buttons that edits the URL field given through setUrlEdit. The text buttons insert
 * their own label over the current selection, and the back and forward buttons move the caret one
 * place. Until setUrlEdit is called, every click does nothing.
 */
package com.opera.mini.android;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oupeng.mini.classic.R;

public class InputFloatBar extends RelativeLayout implements
        View.OnClickListener {

    private URLEditView urlEdit;

    public InputFloatBar(Context context) {
        super(context);
    }

    public InputFloatBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputFloatBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);

    }

    public final void setUrlEdit(URLEditView edit) {
        this.urlEdit = edit;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain all seven button ids, since each lookup is used without a null
        // check.
        findViewById(R.id.www_button).setOnClickListener(this);
        findViewById(R.id.slash_button).setOnClickListener(this);
        findViewById(R.id.dot_button).setOnClickListener(this);
        findViewById(R.id.com_button).setOnClickListener(this);
        findViewById(R.id.cn_button).setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.forward_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.www_button:
        case R.id.slash_button:
        case R.id.dot_button:
        case R.id.com_button:
        case R.id.cn_button:
            TextView tv = findViewById(id);

            String text = tv.getText().toString();
            if (TextUtils.isEmpty(text) || urlEdit == null) {
                break;
            }

            int start = urlEdit.getSelectionStart();
            int end = urlEdit.getSelectionEnd();
            Editable editorText = urlEdit.getText();

            // a leading dot is skipped when the cursor already follows a dot
            int skip = 0;
            if (((start > 0) && (editorText.charAt(start - 1) == '.') && (text
                    .charAt(0) == '.'))) {
                skip = 1;
            }

            // The caret lands after the inserted part. Example: with "abc." and the caret at 4,
            // ".com" gives a skip of 1, inserts "com" and puts the caret at 4 + 4 - 1 = 7.
            int defaultSelection = (start > 0 ? start : 0) + text.length() - skip;
            // The target caret is passed to the edit view before the replace, and set again on its
            // text after it.
            urlEdit.setPendingSelection(defaultSelection);
            editorText.replace(start, end, text, skip, text.length());
            Selection.setSelection(urlEdit.getText(), defaultSelection);

            break;

        case R.id.back_button:
            moveCursor(true);
            break;

        case R.id.forward_button:
            moveCursor(false);
            break;

        default:
            break;
        }

    }

    /**
     * A collapsed caret moves one step. A range collapses to its start going back, or to its end
     * going forward, without a further step. The result is clamped to 0 through the text length,
     * so going back from 0 stays at 0.
     */
    private void moveCursor(boolean back) {
        if (urlEdit == null) {
            return;
        }

        int start = urlEdit.getSelectionStart();
        int end = urlEdit.getSelectionEnd();

        int selection = start;
        if (back) {
            if (start == end) {
                selection = start - 1;
            }

            selection = Math.max(0, selection);
        } else {
            selection = end;
            if (start == end) {
                selection = end + 1;
            }

            selection = Math.min(urlEdit.length(), selection);
        }

        urlEdit.setSelection(selection);
    }

}
