/*
 * Parses an XML content config into a ResourceManifest and leaves applyContent to subclasses. The
 * root element must be named after the type, and its attributes give the check interval and the
 * base for resource URLs. Each qualifying Resource element below the root adds one URL.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlContentStore extends ContentStore {
    public XmlContentStore(ContentType type) {
        super(type, ContentFormat.XML);
    }

    @Override
    public ResourceManifest parseContent(byte[] content) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(content);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(input, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, getType().toString());

            String attrValue = parser.getAttributeValue(null, "checkInterval");
            // An unparseable checkInterval becomes 10 and an absent one becomes 1440; after the
            // conversion below, "30" ends as 1800 and an absent value ends as 86400.
            long checkInterval = attrValue != null ? IoUtils.parseLongOrDefault(attrValue, 10L) : 1440;
            String path = parser.getAttributeValue(null, "resourcePath");
            Uri resRoot = path != null ? Uri.parse(path) : null;

            Set<String> resources = new HashSet<>();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("Resource".equals(parser.getName())) {
                        String id = parser.getAttributeValue(null, "fileName");
                        String value = parser.getAttributeValue(null, "since");
                        // A missing or unreadable since counts as 1, and only values up to 1 are
                        // fetched, each as resourcePath with fileName appended as a path segment.
                        int since = IoUtils.parseIntOrDefault(value, 1);
                        if (since <= 1) {
                            if (resRoot == null) {
                                // A single fetchable resource without a resourcePath root makes
                                // the whole parse return null.
                                return null;
                            }
                            resources.add(Uri.withAppendedPath(resRoot, id).toString());
                        }
                    }
                }
            }
            // The interval is given in minutes and stored in seconds.
            return new ResourceManifest(resources, checkInterval * 60);
        } catch (Exception e) {
            return null;
        }
    }
}
