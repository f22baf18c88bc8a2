/*
 * Parses the pushed start-page XML into link items, packs them with their icon bytes into one
 * binary block and pushes that block into the running application. A single instance owns the
 * StartPageHandler store; register adds that store to the content manager, and the store calls
 * parse with each new config. parse returns true only when parsing, serializing and dispatching
 * all succeed, and that result decides whether the fetch task marks the content ready.
 */
package unnamed;

import com.opera.mini.Application;
import com.opera.mini.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class StartPageParser {

    private static StartPageParser instance = new StartPageParser();

    private final StartPageHandler handler;

    public static StartPageParser getInstance() {
        return instance;
    }

    private StartPageParser() {
        handler = new StartPageHandler(this);
    }

    public final void register() {
        PushedContentManager.getInstance().register(handler);
    }

    /**
     * Expects a StartPageLink root holding linkItem elements with label and url attributes. Each
     * item holds Resource elements named normalIcon or focusIcon that give a fileName. Any parser
     * error, including a different root, returns false.
     */
    boolean parse(InputStream stream) {
        boolean parseSuccess = false;
        try {
            List<LinkItem> contents = new ArrayList<LinkItem>();
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setInput(stream, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "StartPageLink");
            do {
                parser.next();
                // Start tags other than linkItem at this level are skipped.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("linkItem".equals(parser.getName())) {
                        String label = parser.getAttributeValue(null, "label");
                        String url = parser.getAttributeValue(null, "url");
                        String normalIconFileName = null;
                        String focusIconFileName = null;
                        do {
                            parser.next();
                            if (parser.getEventType() == XmlPullParser.START_TAG
                                    && "Resource".equals(parser.getName())) {
                                String attrName = parser.getAttributeValue(
                                        null, "name");
                                String fileName = parser.getAttributeValue(null,
                                        "fileName");
                                if ("normalIcon".equals(attrName)) {
                                    normalIconFileName = fileName;
                                }
                                if ("focusIcon".equals(attrName)) {
                                    focusIconFileName = fileName;
                                }
                            }
                            // Scanning of one item ends at its own closing tag; a later Resource
                            // with the same name overwrites an earlier one.
                            if ("linkItem".equals(parser.getName())
                                    && parser.getEventType() == XmlPullParser.END_TAG) {
                                // only items with both icons are kept
                                if (normalIconFileName != null
                                        && focusIconFileName != null) {
                                    contents.add(new LinkItem(label, url,
                                            normalIconFileName,
                                            focusIconFileName));
                                }
                                break;
                            }
                        } while (true);
                    }

                }

                if ("StartPageLink".equals(parser.getName())
                        && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            } while (true);

            parseSuccess = submit(contents);
            return parseSuccess;

        } catch (Exception e) {
            return parseSuccess;
        }
    }

    /**
     * Returns false if serializing failed or the application is absent or closed. Otherwise it
     * pushes the bytes onto the VM stack and dispatches, and a RuntimeException from those calls
     * counts as failure.
     */
    private boolean submit(List<LinkItem> contents) {
        boolean submitted = false;
        byte[] bytes = serialize(contents);
        if (bytes == null || Application.instance == null
                || Application.instance.isClosed()) {
            return false;
        } else {
            try {
                Application.instance.beginCall();
                Application.breamVm.apush(Application.breamVm.wrapBytes(bytes, 0,
                        bytes.length));
                Application.instance.dispatch(7);
                submitted = true;
            } catch (RuntimeException e) {

            }
        }
        return submitted;
    }

    /**
     * Layout: one byte with the item count, then for each item the label and URL through writeUTF
     * (two-byte length, then modified UTF-8), then each icon as a two-byte length and its raw
     * bytes. A missing icon file, an icon outside the resource directory or a null label makes
     * this return null.
     */
    private byte[] serialize(List<LinkItem> items) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeByte(items.size());
            for (LinkItem item : items) {
                dout.writeUTF(item.label);
                dout.writeUTF(item.url);
                writeFile(dout, item.normalIconFile);
                writeFile(dout, item.focusIconFile);
            }
            return bout.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole file into memory first, because its length must be written before its bytes.
     */
    private void writeFile(DataOutputStream dout, String fileName)
            throws IOException {
        BufferedInputStream in = null;
        try {
            File file = handler.getResourceFile(fileName);
            // Rejects names that resolve outside the resource directory, such as one containing
            // "../"; the IOException makes serialize return null.
            if (!isInside(handler.getResourceDir(), file)) {
                throw new IOException("Resource file outside resource directory: "
                        + fileName);
            }
            in = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            IoUtils.copy(in, bao);
            byte[] bytes = bao.toByteArray();
            dout.writeShort(bytes.length);
            dout.write(bytes, 0, bytes.length);
        } finally {
            AppUtils.closeQuietly(in);
        }

    }

    /**
     * Compares canonical paths, so links and ".." segments are resolved first. The added separator
     * keeps out siblings that share a prefix: with base /data/res, /data/res2/a.png does not start
     * with /data/res/ and is rejected.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

}
