package unnamed;

import com.opera.mini.Application;
import com.opera.mini.android.PushMessageHandler;

public class AppPushHandler implements PushMessageHandler {
    @Override
    public final boolean handle(String msg) {
        // The message is acted on only when the application exists and is not busy.
        boolean canDeliver = Application.instance != null && !Application.instance.isBusy();
        if (canDeliver) {
            try {
                Application.instance.beginCall();
                Application.breamVm.apush(Application.breamVm.wrapString(msg));
                Application.instance.dispatch(100);
            } catch (RuntimeException e) {
            }
        }
        // Always reports the message as not handled, even after delivering it. Runtime errors
        // during delivery are dropped.
        return false;
    }
}
