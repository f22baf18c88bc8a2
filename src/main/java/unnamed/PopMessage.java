/*
 * Parses one message entry of the pop-up config into a trigger, display fields and buttons. parse
 * accepts a "dialog" with a known layout and exactly two valid buttons, or any "floatBar". Each
 * image it references is added to the module's resource list for ModuleManager to download.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PopMessage {
    private String id = "";
    private String type = "";
    private String title = "";
    private String text = "";
    private String imageUrl = "";
    private String url = "";
    private PopTrigger trigger = new PopTrigger();
    private List buttons = new ArrayList();

    public final boolean parse(ModuleConfig moduleConfig, JSONObject msgJson, String imagePrefix) throws JSONException {
        boolean ret = false;
        // A missing "id" throws JSONException, which PopModuleConfig catches for each message.
        this.id = msgJson.getString("id");
        // Without an "event", the trigger gets the default window starting at the config's update
        // time.
        if (msgJson.isNull("event")) {
            this.trigger.reset(moduleConfig.getUpdateTime(), moduleConfig.getNextPing());
        } else if (!this.trigger.parse(msgJson.getJSONObject("event"), moduleConfig.getUpdateTime(), moduleConfig.getNextPing())) {
            return false;
        }

        String msgType = msgJson.optString("type");
        if (msgType.equals("dialog")) {
            this.type = msgType;
            String layout = msgJson.optString("layout");
            // Any other layout leaves ret false, and the message is dropped.
            if (layout.equals("image") || layout.equals("text") || layout.equals("mixed")) {
                this.title = msgJson.optString("title");
                if (layout.equals("text") || layout.equals("mixed")) {
                    this.text = msgJson.optString("text");
                }

                if (layout.equals("image") || layout.equals("mixed")) {
                    setImage(moduleConfig, msgJson, imagePrefix);
                }

                // A missing "btn" array throws JSONException.
                JSONArray buttonArray = msgJson.getJSONArray("btn");
                if (buttonArray.length() != 2) {
                    ret = false;
                } else {
                    for (int i = 0; i < buttonArray.length(); ++i) {
                        JSONObject button = buttonArray.getJSONObject(i);
                        PopButton popButton = new PopButton();
                        // One invalid button rejects the whole message.
                        if (!popButton.parse(button)) return false;
                        this.buttons.add(popButton);
                    }
                    ret = true;
                }
            }
        } else {
            if (msgType.equals("floatBar")) {
                this.type = msgType;
                String layout = msgJson.optString("layout");
                this.text = msgJson.optString("text");
                // floatBar accepts any layout; only "icon" adds an image.
                if (layout.equals("icon")) {
                    setImage(moduleConfig, msgJson, imagePrefix);
                }
                ret = true;
            }
        }
        return ret;
    }

    private void setImage(ModuleConfig moduleConfig, JSONObject msgJson, String imagePrefix) {
        // With a prefix, the path is prefix + screen width + "/0/" + "image_path", so "P/", 720
        // and "a.png" give "P/720/0/a.png"; without a prefix, "image_url" is used as given.
        String rootPath = DeviceInfo.getScreenWidth(moduleConfig.getContext()) + "/0/";
        String fileName = msgJson.optString(TextUtils.isEmpty(imagePrefix) ? "image_url" : "image_path");
        if (TextUtils.isEmpty(imagePrefix) || TextUtils.isEmpty(fileName)) {
            this.imageUrl = fileName;
        } else {
            this.imageUrl = imagePrefix + rootPath + fileName;
        }

        // The click URL is read only here, so messages without an image keep an empty url.
        this.url = msgJson.optString("url");
        moduleConfig.addResource(this.imageUrl);
    }

    public final String getId() {
        return this.id;
    }

    public final String getType() {
        return this.type;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getText() {
        return this.text;
    }

    public final String getImage() {
        return this.imageUrl;
    }

    public final String getUrl() {
        return this.url;
    }

    public final PopTrigger getTrigger() {
        return this.trigger;
    }

    public final List getButtons() {
        return this.buttons;
    }
}
