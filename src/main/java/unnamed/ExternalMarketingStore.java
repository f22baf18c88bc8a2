/*
 * Pushed-content store for the marketing dialog. parseContent first lets XmlContentStore build the
 * resource manifest, then parses the dialog fields into the manager's config and decides
 * eligibility. An ineligible config clears the manifest's resources so its image is not fetched.
 * applyContent later shows the pending dialog and resets the shared state, so the two calls must
 * come in that order on the same manager.
 */
package unnamed;

import android.content.SharedPreferences;

import com.opera.mini.AppUtils;
import com.opera.mini.android.OupengUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ExternalMarketingStore extends XmlContentStore {
    private ExternalMarketingManager manager;

    public ExternalMarketingStore(ExternalMarketingManager manager) {
        super(ContentType.EXTERNAL_MARKETING);
        this.manager = manager;
    }

    @Override
    public final boolean applyContent(byte[] content) {
        boolean show = true;
        ByteArrayInputStream input = new ByteArrayInputStream(content);
        // The id is recorded before showing, so it counts as seen even when show returns false,
        // and isEligible then rejects that same id.
        if (this.manager.pending) {
            SharedPreferences.Editor edit = this.manager.prefs.edit();
            edit.putString(ExternalMarketingManager.PREF_LAST_ID, this.manager.config.id);
            edit.commit();
            show = this.manager.show(this.manager.config);
        }
        AppUtils.closeQuietly(input);
        this.manager.config = null;
        this.manager.pending = false;
        // When nothing was pending, the method still returns true.
        return show;
    }

    @Override
    public final ResourceManifest parseContent(byte[] content) {
        // A null manifest from the parent comes back out of this method as null.
        ResourceManifest manifest = super.parseContent(content);
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(content);
            this.manager.config = parseInfo(input);
            this.manager.pending = isEligible(this.manager.config);
            if (!this.manager.pending) {
                // This empties the very set the returned manifest holds, because ResourceManifest
                // stores the set it is given.
                manifest.resourceUrls.clear();
            }
        } catch (Exception e) {
        }
        return manifest;
    }

    /**
     * Requires the root element to be ExternalMarketing and reads its ver attribute. Limit,
     * Resource and Activity elements anywhere below fill the other fields, and a later element
     * with the same name overwrites earlier values.
     */
    private static ExternalMarketingInfo parseInfo(ByteArrayInputStream input) throws IOException, XmlPullParserException {
        ExternalMarketingInfo result = new ExternalMarketingInfo();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(input, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, ContentType.EXTERNAL_MARKETING.toString());

        result.version = parser.getAttributeValue(null, "ver");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Limit".equals(parser.getName())) {
                result.apiLevel = parser.getAttributeValue(null, "apiLevel");
                result.cpuArch = parser.getAttributeValue(null, "cpuArch");
                result.isWifi = parser.getAttributeValue(null, "isWifi");
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && "Resource".equals(parser.getName())) {
                result.fileName = parser.getAttributeValue(null, "fileName");
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && "Activity".equals(parser.getName())) {
                result.id = parser.getAttributeValue(null, "id");
                result.title = parser.getAttributeValue(null, "title");
                result.status = parser.getAttributeValue(null, "status");
                result.desc = parser.getAttributeValue(null, "desc");
                result.url = parser.getAttributeValue(null, "url");
                result.cancelButton = parser.getAttributeValue(null, "cancelBt");
                result.okButton = parser.getAttributeValue(null, "okBt");
            }
        }
        return result;
    }

    private boolean isEligible(ExternalMarketingInfo config) {
        // Device limits apply only when all three Limit attributes are present. cpuArch is a
        // substring test, so "armeabi-v7a,x86" admits a device ABI of "x86". An unreadable
        // apiLevel becomes 0 and allows every SDK. isWifi "true" requires Wi-Fi, checked through
        // the context set in init.
        if (config.apiLevel != null && config.cpuArch != null && config.isWifi != null) {
            int minSdk = IoUtils.parseIntOrDefault(config.apiLevel, 0);
            if (config.cpuArch.indexOf(DeviceInfo.getCpuAbi()) == -1 || OupengUtils.getSdkVersion() < minSdk
                    || (config.isWifi.equals("true") && !OupengUtils.isWifiConnected(ExternalMarketingManager.context))) {
                return false;
            }
        }
        String lastId = this.manager.prefs.getString(ExternalMarketingManager.PREF_LAST_ID, null);
        // Also rejects the id last recorded by applyContent, any status other than "true" and any
        // ver other than "1.0"; an absent status or ver passes.
        return (lastId == null || !lastId.equals(config.id))
                && (config.status == null || "true".equals(config.status))
                && (config.version == null || "1.0".equals(config.version));
    }
}
