/*
 * Robolectric tests of ScreenBrightnessController that launch the app, drive the shared
 * controller, and read back two effects: the activity window's screenBrightness attribute and how
 * many views the controller added to the shadow window manager. Each test records the window
 * manager's view count first, so overlays() counts only views added since then.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.opera.mini.android.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class ScreenBrightnessControllerTest {
    private Activity activity;
    /**
     * getInstance gives one controller to every test, so detach() after each test keeps one
     * launch's activity from carrying over into the next.
     */
    private final ScreenBrightnessController controller = ScreenBrightnessController.getInstance();

    /** The running activity, which attached the controller as it was created. */
    @Before
    public void start() throws Exception {
        activity = AppLauncher.launch().get();
    }

    @After
    public void detach() {
        controller.detach();
    }

    private float windowBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * View count before the test's first setBrightness; each test sets it at its start.
     */
    private int base;

    /** Views the controller added to the window manager, beyond the activity's own window. */
    private int overlays() {
        WindowManager wm = (WindowManager) activity.getApplicationContext()
                .getSystemService(android.content.Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews().size() - base;
    }

    @Test
    public void brightnessReachesTheWindowAndDimsWithAnOverlay() {
        base = overlays();
        controller.setBrightness(255);
        // A level of 255 maps to the full window value 1f and needs no overlay.
        assertEquals(1f, windowBrightness(), 0.001f);
        assertEquals(0, overlays());

        // Below 153 the window stays at 40 and a black overlay dims further.
        controller.setBrightness(100);
        assertEquals(40 / 255f, windowBrightness(), 0.001f);
        assertEquals(1, overlays());

        // A negative value restores the user's brightness and hides the overlay.
        controller.setBrightness(-1);
        // -1f is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which leaves brightness to
        // the system setting.
        assertEquals(-1f, windowBrightness(), 0.001f);
    }

    @Test
    public void lockTakesTheOverlayOffUntilTheLastLockClears() {
        base = overlays();
        controller.setBrightness(0);
        assertEquals(1, overlays());
        controller.lock();
        controller.addLock(ScreenBrightnessController.LOCK_SLEEP);
        assertEquals(0, overlays());
        controller.unlock();
        // The sleep lock is still held, so the overlay stays off after unlock().
        assertEquals(0, overlays());
        controller.removeLock(ScreenBrightnessController.LOCK_SLEEP);
        assertEquals(1, overlays());
    }
}
