/*
 * Base for small timed popups placed near the bottom of the activity's screen. A subclass supplies
 * the content through createContentView. A caller constructs the tip, calls configure to add that
 * content, then calls show or showDefault, and either hide or the timeout dismisses it. Size and
 * position come from resource dimensions, narrowed to the measured content width when that fits. A
 * static weak reference tracks at most one current tip and does not keep a tip alive on its own.
 */
package com.opera.mini.android;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.oupeng.mini.classic.R;

import java.lang.ref.WeakReference;

public abstract class PopupTip {
    private static WeakReference<PopupTip> currentTip = new WeakReference<PopupTip>(null);
    private Handler handler;
    private ViewGroup container;
    private Activity activity;
    protected final PopupWindow popup;
    /**
     * Posted on handler by show and removed by both show and hide, so only the latest timeout can
     * dismiss the popup.
     */
    private Runnable hideTask = new Runnable() {
        public final void run() {
            popup.dismiss();
        }
    };

    public PopupTip(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        container = new FrameLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        popup = new PopupWindow(container);
    }

    /**
     * Must run before show, since this is the only place the content view is added to the
     * container; calling it twice adds a second content view.
     */
    public final PopupTip configure() {
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAnimationStyle(android.R.style.Animation_Toast);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
        container.addView(createContentView());
        return this;
    }

    /**
     * Returns the current tip only if it is of the given type. A tip of any other class is hidden and
     * forgotten, so null means the caller must build its own.
     */
    public static PopupTip findCurrent(Class type) {
        PopupTip tip = currentTip.get();
        if (tip != null) {
            if (type.isInstance(tip)) {
                return tip;
            }
            if (tip.popup.isShowing()) {
                tip.hide();
            }
            currentTip.clear();
        }
        return null;
    }

    public static PopupTip getCurrent() {
        return currentTip.get();
    }

    public static void setCurrent(PopupTip tip) {
        currentTip = new WeakReference<PopupTip>(tip);
    }

    public void showDefault() {
        show(10000L);
    }

    /**
     * A timeout of zero or less leaves the popup up until hide is called, and each call restarts
     * the timer. A popup that is already showing is not shown again, only moved and resized.
     */
    public final void show(long timeout) {
        handler.removeCallbacks(hideTask);
        if (timeout > 0L) {
            handler.postDelayed(hideTask, timeout);
        }
        Rect bounds = computeBounds();
        if (!popup.isShowing()) {
            popup.setWidth(bounds.width());
            popup.setHeight(bounds.height());
            Window win = activity.getWindow();
            View v = win.getDecorView();
            popup.showAtLocation(v, Gravity.TOP | Gravity.LEFT, bounds.left, bounds.top);
        }
        updatePosition(bounds);
    }

    public final void hide() {
        handler.removeCallbacks(hideTask);
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void updatePosition(Rect bounds) {
        popup.update(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    protected final void refresh() {
        updatePosition(computeBounds());
    }

    protected abstract View createContentView();

    /**
     * Example with a 1080x1920 screen, margin 40, height 100, bottom margin 60 and content
     * measured at 600: 80 + 600 < 1080, so the margin becomes (1080 - 600) / 2 - 1 = 239. That
     * gives left 239, right 840, bottom 1859 and top 1760, so the Rect reports width 601 and
     * height 99.
     */
    private Rect computeBounds() {
        Resources res = activity.getResources();
        int hmargin = res.getDimensionPixelSize(R.dimen.tip_horizontal_margin);
        int height = res.getDimensionPixelSize(R.dimen.tip_height);
        int bmargin = res.getDimensionPixelSize(R.dimen.tip_bottom_margin);
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int screenHeight = res.getDisplayMetrics().heightPixels;
        int minimalWidth = measureWidth(screenWidth - hmargin * 2);
        if (minimalWidth > 0 && hmargin * 2 + minimalWidth < screenWidth) {
            hmargin = (screenWidth - minimalWidth) / 2 - 1;
        }
        Rect bounds = new Rect();
        bounds.left = hmargin;
        bounds.right = screenWidth - hmargin - 1;
        bounds.bottom = screenHeight - bmargin - 1;
        bounds.top = (bounds.bottom - height) + 1;
        return bounds;
    }

    /**
     * Returns -1 if measuring throws, which leaves the configured margin in place.
     */
    private int measureWidth(int maxWidth) {
        int minimalWidth = -1;
        try {
            // A fresh content view is built here only for measuring, separate from the one
            // configure added, and its height is fixed at exactly zero.
            View content = createContentView();
            content.measure(maxWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            minimalWidth = content.getMeasuredWidth();
        } catch (Exception e) {}
        return minimalWidth;
    }
}
