/*
 * Shows a one-time marketing dialog described by pushed EXTERNAL_MARKETING content. init records
 * the context and registers the store. The store's parseContent fills config and pending; its
 * applyContent then calls show, which builds a binary dialog record and hands it to
 * Application.breamVm with event 8. config and pending are shared fields that the store writes
 * between parse and apply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.mini.AppUtils;
import com.opera.mini.Application;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class ExternalMarketingManager {
    /**
     * Created eagerly when the class is first used, and the constructor reads AppContext, so
     * AppContext must be ready by then.
     */
    private static ExternalMarketingManager instance = new ExternalMarketingManager();
    private final ExternalMarketingStore store;
    static final String PREF_LAST_ID = "last_id";
    ExternalMarketingInfo config;
    /**
     * Set by the store's parseContent when the parsed config passes the eligibility checks;
     * cleared after every applyContent.
     */
    boolean pending;
    final SharedPreferences prefs;

    private ExternalMarketingManager() {
        this.pending = false;
        this.store = new ExternalMarketingStore(this);
        this.prefs = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ExternalMarketingManager getInstance() {
        return instance;
    }

    public final void init(Context context) {
        ExternalMarketingManager.context = context;
        PushedContentManager.getInstance().register(this.store);
    }

    /**
     * Returns false when the record cannot be built, when Application.instance is absent or busy,
     * or when the push throws a RuntimeException.
     */
    boolean show(ExternalMarketingInfo config) {
        byte[] data;
        data = buildDialogBytes(config);
        if (data != null) {
            if (Application.instance == null) {
                return false;
            } else if (Application.instance.isBusy()) {
                return false;
            } else {
                try {
                    Application.instance.beginCall();
                    Application.breamVm.apush(Application.breamVm.wrapBytes(data, 0, data.length));
                    Application.instance.postEvent(8);
                    return true;
                } catch (RuntimeException e) {
                }
            }
        }
        return false;
    }

    static Context context;
    /**
     * Writes the same layout as PopModuleManager's dialog record: type, title and text, then a
     * cancel button with an empty url and weight 0, an ok button with weight 1, and a
     * length-prefixed image.
     */
    private byte[] buildDialogBytes(ExternalMarketingInfo config) {
        byte result[] = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            output.writeUTF("dialog");
            output.writeUTF(config.title);
            output.writeUTF(config.desc);
            output.writeUTF(config.cancelButton);
            output.writeUTF("");
            output.writeInt(0);

            output.writeUTF(config.okButton);
            output.writeUTF(config.url);
            output.writeInt(1);

            // The image must be a file under the store's res directory. A null or missing name, an
            // unreadable file or a path outside res throws, as does any null text field passed to
            // writeUTF. The catch below then returns null, so no dialog is shown.
            String fileName = config.fileName;
            BufferedInputStream inputStream = null;
            try {
                File file = store.getResourceFile(fileName);
                inputStream = new BufferedInputStream(new FileInputStream(file));

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.copy(inputStream, bos);
                byte[] bytes = bos.toByteArray();
                output.writeInt(bytes.length);
                output.write(bytes, 0, bytes.length);
            } finally {
                AppUtils.closeQuietly(inputStream);
            }
            output.close();
            result = os.toByteArray();
        } catch (Exception ex) {
        }
        return result;
    }

    static final String PREFS_NAME = "oupeng_external_marketing";
}
