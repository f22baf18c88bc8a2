/*
 * Pop-up module config that, on top of the base parse, reads the version, an image prefix, deleted
 * message ids and the message list. Because save calls parseConfig, saving rebuilds all of them.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PopModuleConfig extends ModuleConfig {
    private String imagePrefix = "";
    private List deletedIds = new ArrayList();
    private List modules = new ArrayList();

    public PopModuleConfig(Context ctx, String name, String url) {
        super(ctx, name, url);
    }

    @Override
    public final void clearResources() {
        super.clearResources();
        this.imagePrefix = "";
        this.deletedIds.clear();
        this.modules.clear();
    }

    @Override
    public final boolean parseConfig() {
        boolean ret = false;
        // Nothing is read unless the base parse finds "next_ping", which also refreshes the
        // interval that the message triggers use.
        if (super.parseConfig()) {
            // A re-parse replaces messages and resources rather than appending to them.
            clearResources();
            try {
                JSONObject json = new JSONObject(getConfig());
                // A missing "version" throws, and the method returns false with all lists left
                // empty.
                setVersion(json.getInt("version"));
                // Must be set before the messages are parsed, because their image paths are built
                // from it.
                this.imagePrefix = json.optString("image_prefix");
                if (!json.isNull("deleted")) {
                    JSONArray array = json.getJSONArray("deleted");
                    for (int i = 0; i < array.length(); i++) {
                        this.deletedIds.add(array.getString(i));
                    }
                }

                if (!json.isNull("list")) {
                    JSONArray array = json.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        // A malformed entry is logged and skipped, and the remaining entries are
                        // still parsed.
                        try {
                            JSONObject messageJson = array.getJSONObject(i);
                            PopMessage message = new PopMessage();
                            if (message.parse(this, messageJson, this.imagePrefix)) {
                                this.modules.add(message);
                            }
                        } catch (JSONException e) {
                            Log.e("PopModuleData", "PopMessage JSONException:" + e.toString());
                        }
                    }
                }
                // Returns true even when some messages were dropped.
                ret = true;
            } catch (JSONException e) {
                Log.e("PopModuleData", "PopModuleData JSONException:" + e.toString());
            }
        }
        return ret;
    }

    public final List getModules() {
        return this.modules;
    }
}
