/*
 * Runnable that sets the attached activity's window brightness from a 0 to 255 value;
 * ScreenBrightnessController posts it to the UI thread.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

final class BrightnessTask implements Runnable {

    private ScreenBrightnessController owner;
    private int brightness;

    BrightnessTask(ScreenBrightnessController owner, int brightness) {
        this.owner = owner;
        this.brightness = brightness;
    }

    public final void run() {
        Window window = owner.activity.getWindow();    
        WindowManager.LayoutParams params = window.getAttributes();
        // A negative input gives -1f, which tells the platform to use its default brightness;
        // other values scale linearly, e.g. 138 becomes about 0.54f.
        params.screenBrightness = brightness < 0 ? -1f : brightness / 255f;
        window.setAttributes(params);
    }

}
