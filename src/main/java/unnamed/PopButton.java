/*
 * Parses one button of a pop-up dialog: its label, weight and action.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public final class PopButton {
    private String name = "";
    private String weight = "normal";
    private String url = "";

    public final boolean parse(JSONObject json) {
        boolean ret = true;
        this.name = json.optString("name");
        // optString gives "" for a missing key, so the "normal" default is replaced in that case
        // too.
        this.weight = json.optString("weight");

        // "open" needs a non-empty "url"; "close" succeeds with an empty url; any other action
        // returns false.
        if (json.optString("action").equals("open") && !TextUtils.isEmpty(json.optString("url"))) {
            this.url = json.optString("url");
        } else if (!json.optString("action").equals("close")) {
            ret = false;
        }

        return ret;
    }

    public final String getName() {
        return this.name;
    }

    public final String getWeight() {
        return this.weight;
    }

    public final String getUrl() {
        return this.url;
    }
}
