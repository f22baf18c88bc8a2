/*
 * Binds one ContentType to an XML-backed ContentStore and forwards its content to the start page.
 * When the store's applyContent receives bytes, deliver pulls out the CDATA text inside the
 * element named after the type and converts it with StartPageParser.parse. It then pushes the
 * result onto Application.breamVm and posts event 48. readText reads the same text back from the
 * saved file. register must be called so PushedContentManager drives the store.
 */
package unnamed;

import com.opera.mini.AppUtils;
import com.opera.mini.Application;
import com.opera.mini.StartPageParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ContentSource {
    private ContentType type;
    private final ContentStore store;

    public ContentSource(final ContentType type) {
        this.type = type;
        this.store = new XmlContentStore(type) {

            @Override
            public final boolean applyContent(byte[] content) {
                ByteArrayInputStream input = new ByteArrayInputStream(content);
                boolean delivered = ContentSource.this.deliver(input);
                AppUtils.closeQuietly(input);
                return delivered;
            }

            @Override
            public final boolean isPreloaded() {
                // Only the top-sites and nav left-screen types report themselves as preloaded;
                // every other type returns false.
                return type == ContentType.LEFT_SCREEN_TOP_SITES
                        || type == ContentType.LEFT_SCREEN_NAV;
            }
        };
    }

    public final void register() {
        PushedContentManager.getInstance().register(this.store);
    }

    /**
     * Returns true only when non-empty parsed bytes were pushed; empty text, an empty parse result
     * or any exception gives false, with nothing posted.
     */
    final boolean deliver(InputStream content) {
        boolean delivered = false;
        try {
            String text = parseText(content);
            if (text != null && text.length() != 0) {
                byte[] data = StartPageParser.parse(text);
                if (data != null && data.length != 0) {
                    // beginCall comes before apush and postEvent, the same three-step order used
                    // wherever bytes are handed to Application in these files.
                    Application.instance.beginCall();
                    Application.breamVm.apush(Application.breamVm.wrapBytes(data));
                    Application.instance.postEvent(48);
                    delivered = true;
                }
            }
        } catch (Exception e) {
        }
        return delivered;
    }

    /**
     * Reads the saved content file; FileNotFoundException propagates when nothing has been saved
     * yet.
     */
    public final String readText() throws IOException, XmlPullParserException {
        InputStream content = this.store.openContentStream();
        try {
            return parseText(content);
        } finally {
            AppUtils.closeQuietly(content);
        }
    }

    /**
     * Returns the first CDATA section inside the first element named after the type label. For
     * SPEED_DIAL, "<Favorites><![CDATA[x]]></Favorites>" gives "x". An element without CDATA, or
     * no such element at all, gives an empty string.
     */
    private String parseText(InputStream content) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(content, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        while (true) {
            // nextToken is used rather than next because it reports CDATA as separate CDSECT
            // events, which next would merge into TEXT.
            parser.nextToken();
            if (parser.getEventType() == XmlPullParser.START_TAG && this.type.toString().equals(parser.getName())) {
                do {
                    parser.nextToken();
                    if (parser.getEventType() == XmlPullParser.CDSECT) {
                        return parser.getText();
                    }
                } while (parser.getEventType() != XmlPullParser.END_TAG || !this.type.toString().equals(parser.getName()));
                return "";
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                return "";
            }
        }
    }
}
