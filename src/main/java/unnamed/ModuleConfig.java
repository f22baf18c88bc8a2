/*
 * Holds one module's downloadable config: the raw JSON text, a version, a ping interval in
 * seconds, the last save time in milliseconds and the resource URLs to fetch. load and save mirror
 * each other in PreferenceStore under the module name, so their key strings must match.
 * ModuleManager uses nextPing and updateTime to decide when the config is due.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleConfig extends ResourceRequest {
    private Context context = null;
    private String config = null;
    private long nextPing = 0;
    private List resources = null;
    private long updateTime = 0;
    private long version = 0;

    public ModuleConfig(Context ctx, String name, String url) {
        super(name, ResourceType.TYPE_CONFIG, url);
        this.context = ctx;
        this.resources = new ArrayList();
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        // When a device id is present it is added as the "_u" query parameter; otherwise the URL
        // stays as given.
        String deviceId = DeviceInfo.getDefaultId();
        if (!TextUtils.isEmpty(deviceId)) {
            urlBuilder.appendQueryParameter("_u", deviceId);
            setUrl(urlBuilder.toString());
        }
    }

    public void clearResources() {
        this.resources.clear();
    }

    /**
     * Succeeds only for non-empty text with an integer "next_ping"; otherwise it returns false and
     * leaves nextPing unchanged. Subclasses override it and call it first.
     */
    public boolean parseConfig() {
        if (!TextUtils.isEmpty(config)) {
            try {
                nextPing = new JSONObject(config).getInt("next_ping");
                return true;
            } catch (JSONException e) {
                // do nothing
            }
        }
        return false;
    }

    public final void load() {
        this.config = PreferenceStore.getString(this.context, getName(), "config", "");
        this.version = PreferenceStore.getLong(this.context, getName(), "version", 0L);
        this.nextPing = PreferenceStore.getLong(this.context, getName(), "nextping", 0L);
        // A module that was never saved gets the current time as update time and a ping interval
        // of 0, so it is due at the next check.
        this.updateTime = PreferenceStore.getLong(this.context, getName(), "updatatime", System.currentTimeMillis());
        setLastModified(PreferenceStore.getString(this.context, getName(), "lastmodify", ""));
        setEtag(PreferenceStore.getString(this.context, getName(), "etag", ""));
    }

    public final void save() {
        // Calls the possibly overridden parse, so the saved values match the config text.
        parseConfig();
        this.updateTime = System.currentTimeMillis();

        // An interval of 60 seconds or less becomes 86400 seconds, one day.
        if (this.nextPing <= 60) {
            this.nextPing = 86400;
        }
        PreferenceStore.putString(this.context, getName(), "config", this.config);
        PreferenceStore.putLong(this.context, getName(), "version", this.version);
        PreferenceStore.putLong(this.context, getName(), "nextping", this.nextPing);
        PreferenceStore.putLong(this.context, getName(), "updatatime", this.updateTime);
        PreferenceStore.putString(this.context, getName(), "lastmodify", getLastModified());
        PreferenceStore.putString(this.context, getName(), "etag", getEtag());
    }

    public final Context getContext() {
        return this.context;
    }

    public final String getConfig() {
        return this.config;
    }

    public final void setConfig(String config) {
        this.config = config;
    }


    public final void setVersion(int version) {
        this.version = version;
    }

    public final long getNextPing() {
        return this.nextPing;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final List getResources() {
        return this.resources;
    }

    public final void addResource(String resourceUrl) {
        this.resources.add(resourceUrl);
    }
}
