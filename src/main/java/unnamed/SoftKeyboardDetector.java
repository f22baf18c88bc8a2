/*
 * Infers whether a soft keyboard is showing from the height a view is measured to, and passes each
 * change to a KeyboardListener. The view's owner calls onMeasure with its previous height and its
 * new height spec. A view shorter than the display by more than a threshold counts as the keyboard
 * being visible. The threshold is set once per process from the device manufacturer and model.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.opera.mini.Application;

public final class SoftKeyboardDetector {
    private static int keyboardThreshold;
    private boolean lastFullscreen;
    private int lastDisplayHeight = -1;
    private int lastOrientation;
    private boolean keyboardVisible;
    private KeyboardListener listener;

    static {
        // Height loss in pixels that is tolerated before a keyboard is assumed; some device models
        // use 160 or 200 instead.
        keyboardThreshold = 100;

        if ("Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            if ("mx2".equalsIgnoreCase(Build.DEVICE)) {
                keyboardThreshold = 160;
                
            } else if ("mx3".equalsIgnoreCase(Build.DEVICE)) {
                keyboardThreshold = 200;
            }
            
        } else if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
            keyboardThreshold = 160;
        }
    }

    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public final void onMeasure(int orgHeight, int newHeightSpec) {
        int newHeight = View.MeasureSpec.getSize(newHeightSpec);
        
        if (orgHeight != newHeight) {
            // The display height is read once, and again whenever the fullscreen setting flips or
            // the device rotates, since that changes the usable height.
            int orientation = AppContext.getContext().getResources().getConfiguration().orientation;
            if (lastDisplayHeight < 0 || lastFullscreen != Application.platform.isFullscreen()
                    || lastOrientation != orientation) {
                lastFullscreen = Application.platform.isFullscreen();
                lastOrientation = orientation;
                WindowManager windowManager = (WindowManager)
                        AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
                android.view.Display display = windowManager.getDefaultDisplay();
                lastDisplayHeight = display.getHeight();
            }
            
            // For example, a 1280 pixel display and a 700 pixel view differ by 580, which is above
            // the default 100, so the keyboard counts as visible.
            boolean visible = lastDisplayHeight - newHeight > keyboardThreshold;
            
            // The listener is called only when visibility flips, not on every resize.
            if (visible != keyboardVisible) {
                keyboardVisible = visible;
                
                if (listener != null) {
                    listener.onKeyboardVisibilityChanged(keyboardVisible);
                }
            }
        }
    }
}
