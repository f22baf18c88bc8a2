package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import com.oupeng.mini.classic.R;

/**
 * Shows that the device's details are being gathered, off the UI thread; then closes and hands
 * them to the listener under the app's name.
 */
public final class LoadingDialog extends ProgressDialog {
    private final Activity activity;
    private final Object payload;
    private final DialogListener listener;

    public LoadingDialog(Activity activity, Object payload, DialogListener listener) {
        super(activity);
        this.activity = activity;
        this.payload = payload;
        this.listener = listener;
        setMessage(activity.getString(R.string.loading));
        setIndeterminate(true);
    }

    @Override
    public void show() {
        super.show();
        new Thread("loading") {
            @Override
            public void run() {
                final String text = payload.toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A dialog dismissed meanwhile delivers nothing.
                        if (isShowing()) {
                            dismiss();
                            listener.onDialogResult(activity.getString(R.string.app_name), text, null);
                        }
                    }
                });
            }
        }.start();
    }
}
