/*
 * Dims the screen for one activity in two ways: BrightnessTask lowers the window brightness, and
 * at the low end a translucent black full-screen overlay view is laid over everything through the
 * WindowManager. attach must run before setBrightness, because setBrightness uses the activity. A
 * bitmask of locks keeps the overlay out of the window while any lock is held: lock and unlock
 * toggle LOCK_BASIC, and ScreenStateReceiver toggles LOCK_SLEEP.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

public final class ScreenBrightnessController {
    
	public static final int LOCK_BASIC = 1;
	public static final int LOCK_SLEEP = 2;
	
    private static ScreenBrightnessController instance = new ScreenBrightnessController();

    private View overlayView;
    private boolean overlayAttached;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Bitmask of held locks; the overlay may be in the window only while this is zero.
     */
    private int lockFlags;
    private BroadcastReceiver screenReceiver;
    
    /**
     * Package-visible so that BrightnessTask and ScreenStateReceiver can reach the activity's
     * window and its services.
     */
    Activity activity;
    
    public static ScreenBrightnessController getInstance() {
        return instance;
    }
    
    private ScreenBrightnessController() {
        // not instantiable
    }
    
    public final void attach(Activity activity) {
    	this.activity = activity;
    	// register "screen state" receiver
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    	intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    	intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    	screenReceiver = new ScreenStateReceiver(this);
    	activity.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
    	// init window manager
        windowManager = (WindowManager) activity.getApplicationContext()
                										.getSystemService(Context.WINDOW_SERVICE);
        
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system overlay window that takes neither focus nor touches, so input keeps going to
        // the windows below it.
        params.type   = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags  = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        			  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
        			  | WindowManager.LayoutParams.FLAG_FULLSCREEN
        			  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        params.x = 0;
        params.y = 0;
        params.width  = LayoutParams.FILL_PARENT;
        params.height = LayoutParams.FILL_PARENT;
        
        overlayParams = params;
    }

    public final void detach() {
    	// Runs before windowManager is cleared, because detachOverlay does nothing without it.
    	detachOverlay();
        
    	// unregister receiver
    	if (screenReceiver != null) {
    		activity.getApplicationContext().unregisterReceiver(screenReceiver);
    		screenReceiver = null;
    	}
    	
        overlayParams = null;
        windowManager = null;
        overlayView   = null;
    }
    
    public final void lock() {
        addLock(LOCK_BASIC);
    }

    public final void unlock() {
        removeLock(LOCK_BASIC);
    }

    private void attachOverlay() {
        // Adds the view at most once, and only after attach and setBrightness have supplied the
        // window manager and the view, and only while no lock is held.
        if (overlayView != null && !overlayAttached && windowManager != null && lockFlags == 0) {
        	overlayAttached = true;
            windowManager.addView(overlayView, overlayParams);
        }
    }
    
    private void detachOverlay() {
        if (overlayView != null && overlayAttached && windowManager != null) {
            overlayAttached = false;
            windowManager.removeView(overlayView);
        }
    }
    
    final void addLock(int lockFlag) {
        // Only the change from no locks to some lock removes the overlay; adding a lock that is
        // already held changes nothing.
        if (lockFlag != 0 && lockFlags == 0) {
            detachOverlay();
        }
        lockFlags = lockFlags | lockFlag;
    }

    final void removeLock(int lockFlag) {
        // Clearing a lock that is not held is harmless; the overlay returns only when the last
        // lock goes.
        lockFlags = lockFlags & ~lockFlag;
        if (lockFlags == 0) {
            attachOverlay();
        }
    }
    
    /**
     * 
     * @param brightness value in range from 0 to 255
     *     where 255 is the brightest and 0 is the darkest.
     *     A negative value restores the default window brightness
     *     and hides the overlay.
     */
    public final void setBrightness(int brightness) {
    	brightness = Math.min(brightness, 255);
        // System brightness stays at 40 up to an input of 153 and then rises to 255: e.g. 200
        // gives 47*10/4 = 117, then *215/255 = 98, then +40 = 138.
        int systemBrightness = brightness < 0 ? -1 : Math.max(0, brightness - 153) * 10 / 4 * 215 / 255 + 40; 
        // Only inputs below 153 dim through the overlay, scaled by 10/6 (100 gives 166); -1 means
        // no overlay.
        int overlayAlpha = brightness < 0 ? -1 : brightness < 153 ? brightness * 10 / 6 : -1;

        activity.runOnUiThread(new BrightnessTask(this, systemBrightness));
        
        ScreenBrightnessController instance = ScreenBrightnessController.getInstance();
        if (instance != null) {
        	overlayAlpha = Math.min(overlayAlpha, 255);
			if (overlayAlpha >= 0) {
            	// Inverts and curves the alpha, quadratic up to 200 and linear above it, then
            	// keeps 80%: 166 gives 166*166/400 = 68, 255-68 = 187, and 187*8/10 = 149; an
            	// input of 0 gives the darkest overlay, 204.
            	overlayAlpha = 255 - (overlayAlpha > 200 ? (overlayAlpha * 155 - 25500) / 55 : overlayAlpha * overlayAlpha / 400) ;
            	overlayAlpha = overlayAlpha * 8 / 10;
            }
            boolean overlayVisible = overlayAlpha > 0;

            View overlayView = instance.overlayView;
            if (!overlayVisible && overlayView == null) {
                return;
            }

            if (overlayView == null) {
                overlayView = new View(instance.activity);
                overlayView.setLayoutParams(new WindowManager.LayoutParams(-1, -1)); 
                instance.overlayView = overlayView;
                // Goes into the window only if attach has run and no lock is held; otherwise
                // removeLock adds it later.
                instance.attachOverlay();
            }
            
            if (overlayVisible) {
                // The alpha in the top byte with zero color channels gives translucent black, e.g.
                // 149 << 24.
                overlayView.setBackgroundColor(overlayAlpha << 24);
            }
            overlayView.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        }
    }
    
}
