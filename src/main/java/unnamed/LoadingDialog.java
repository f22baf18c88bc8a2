/*
 * Shows an indeterminate progress dialog, turns the payload into text on a worker thread, then
 * closes the dialog and passes the app's name and that text to the listener. The dismissed flag
 * and the dialog are only read and written inside runOnUiThread, so they need no locking. show and
 * dismiss may arrive in either order: a dismiss that runs first leaves show with nothing to build,
 * and one that runs later closes the dialog so no result is delivered.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import com.oupeng.mini.classic.R;

/**
 * Shows that the device's details are being gathered, off the UI thread; then closes and hands
 * them to the listener under the app's name. It may be made and shown from any thread: the
 * dialog itself lives on the UI thread.
 */
public final class LoadingDialog {
    private final Activity activity;
    private final Object payload;
    private final DialogListener listener;
    /** The progress dialog, made on the UI thread once shown. */
    private ProgressDialog dialog;
    /**
     * Set by dismiss and checked by show, both on the UI thread; once true, a show still queued
     * builds no dialog.
     */
    private boolean dismissed;

    public LoadingDialog(Activity activity, Object payload, DialogListener listener) {
        this.activity = activity;
        this.payload = payload;
        this.listener = listener;
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dismissed) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.show();
                // payload.toString runs on this worker thread, so a slow conversion does not block
                // the UI thread while the dialog spins.
                new Thread("loading") {
                    @Override
                    public void run() {
                        final String text = payload.toString();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A dialog dismissed meanwhile delivers nothing.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    listener.onDialogResult(activity.getString(R.string.app_name), text, null);
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissed = true;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
