/*
 * Maps screen broadcasts onto the controller's LOCK_SLEEP. Screen off adds the lock, which takes
 * the overlay out of the window. Unlocking removes the lock again.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
	
	private ScreenBrightnessController controller;
	
	ScreenStateReceiver(ScreenBrightnessController controller) {
		this.controller = controller;
	}

	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))	{
			controller.addLock(ScreenBrightnessController.LOCK_SLEEP);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			if (controller.activity != null) {
				KeyguardManager keyguardManager = (KeyguardManager) controller.activity.getSystemService(Context.KEYGUARD_SERVICE);
				// Screen on clears the lock only when no keyguard is restricting input; otherwise
				// it waits for ACTION_USER_PRESENT. Before attach the activity is null, and screen
				// on is ignored.
				if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					controller.removeLock(ScreenBrightnessController.LOCK_SLEEP);
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			controller.removeLock(ScreenBrightnessController.LOCK_SLEEP);
		}

	}

}
