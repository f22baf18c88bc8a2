/*
 * Android view the renderer draws through: onSizeChanged gives the application a new white ARGB
 * bitmap wrapped in AndroidGraphics whenever the size changes, the renderer reports painted
 * regions through setBounds, and onDraw copies the bitmap to the screen. pause, stop and destroy
 * stop region updates, resume redraws everything, and destroy also frees the bitmap.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.opera.mini.Application;

import unnamed.KeyboardListener;
import unnamed.SoftKeyboardDetector;

/**
 * The main view (layout main). The renderer paints the application's frames into a bitmap of
 * the view's size through the application's Graphics; the view shows the last frame.
 */
public class MiniView extends View {
    /**
     * Set by each constructor, so it refers to the most recently created view.
     */
    static MiniView instance;

    /** True while an editor over the page takes the input. */
    boolean inputActive;
    private int progress;
    private boolean paused;
    private Bitmap frame;
    private final SoftKeyboardDetector keyboardDetector = new SoftKeyboardDetector();

    public MiniView(Context context) {
        super(context);
        instance = this;
    }

    public MiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
    }

    final void setKeyboardListener(KeyboardListener listener) {
        keyboardDetector.setListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Called before super.onMeasure, so the detector gets the old measured height alongside
        // the new height spec.
        keyboardDetector.onMeasure(getMeasuredHeight(), heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the previous bitmap and graphics.
        if (w > 0 && h > 0) {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.WHITE);
            // With no application yet the bitmap is still made and shown, but no graphics are
            // handed out here.
            if (Application.instance != null) {
                Application.instance.graphics = new AndroidGraphics(frame);
                Application.instance.onRange(w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }

    final int getViewWidth() {
        return getWidth();
    }

    final int getViewHeight() {
        return getHeight();
    }

    /** Shows the frame's region the renderer has just painted. */
    final void setBounds(int x, int y, int width, int height) {
        if (!paused) {
            // postInvalidate may be called from any thread; it takes right and bottom edges, e.g.
            // 10, 20, 100, 50 marks x 10 to 110 and y 20 to 70.
            postInvalidate(x, y, x + width, y + height);
        }
    }

    /** Empties the frame. */
    final void clear() {
        if (frame != null) {
            frame.eraseColor(Color.WHITE);
        }
        postInvalidate();
    }

    /** Loading progress of the page in percent, as the renderer reports it. */
    final int getProgress() {
        return progress;
    }

    final void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    final void setInputActive(boolean active) {
        inputActive = active;
    }

    /** 0 for the page's own keys, otherwise the kind of the field being edited. */
    final void setInputMode(int mode) {
        // The view takes touch-mode focus only for mode 0.
        setFocusableInTouchMode(mode == 0);
    }

    final void pause() {
        paused = true;
    }

    final void resume() {
        paused = false;
        postInvalidate();
    }

    final void stop() {
        paused = true;
    }

    /** Back to the state before the first frame: no input, no progress. */
    final void reset() {
        inputActive = false;
        setInputMode(0);
        progress = 0;
        clear();
    }

    final boolean isReady() {
        return frame != null;
    }

    final boolean isVisible() {
        return isShown();
    }

    final void destroy() {
        paused = true;
        if (frame != null) {
            // Recycled and set to null so onDraw, clear and isReady all see no frame.
            frame.recycle();
            frame = null;
        }
    }
}
