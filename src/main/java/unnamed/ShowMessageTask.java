/*
 * Runnable that hands a message and a title to the application's breamVm and dispatches event 105;
 * it does nothing when there is no application or it is exiting.
 */
package unnamed;

import com.opera.mini.Application;

public final class ShowMessageTask implements Runnable {

    private String message;
    private String title;
    
    public ShowMessageTask(String message, String title) {
        this.message = message;
        this.title = title;
    }

    public final void run() {
        if ((Application.instance != null) && ! Application.instance.isExiting()) {
            try {
                Application.instance.beginCall();
                Application.breamVm.apush(Application.breamVm.wrapString(message));
                Application.breamVm.apush(Application.breamVm.wrapString(title));
                Application.instance.dispatch(105);
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

}
