/*
 * Connects content of type SPEED_DIAL to SpeedDialManager. parseContent parses the full header
 * through the manager and stores the items as the manager's currentItems. applyContent copies the
 * stored content to configLastTime.xml, diffs that copy's items against currentItems, then pushes
 * the lists to native code.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

final class SpeedDialContentHandler extends XmlContentStore
{
    private SpeedDialManager manager;
    
    public SpeedDialContentHandler(final SpeedDialManager manager) {
        super(ContentType.SPEED_DIAL);
        this.manager = manager;
    }
    
    @Override
    public final ResourceManifest parseContent(final byte[] content) {
        final SpeedDialConfig config = this.manager.parseConfig(new ByteArrayInputStream(content), false);
        List<SpeedDialItem> items;
        if (config != null) {
            items = config.items;
        }
        else {
            items = null;
        }
        // A failed parse leaves currentItems null; buildIdBytes then throws inside its own catch
        // and returns null, so the next pushToNative returns false.
        this.manager.currentItems = items;
        return config;
    }
    
    @Override
    public final boolean applyContent(final byte[] content) {
        try {
            final FileInputStream in = this.openContentStream();
            // This copy becomes the old side for later diffs, such as rePushSpeedDials.
            final File file = new File(this.getBaseDir(), "configLastTime.xml");
            IoUtils.writeToFile(in, file);
            in.close();
            // The snapshot's items are the old list and currentItems the new one. If the parse
            // returns null, reading items throws and is caught here, so pushToNative still runs
            // with the lists from an earlier diff.
            this.manager.diffItems(this.manager.parseConfig(new FileInputStream(file), true).items, this.manager.currentItems);
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "onNewPushedContent(), " + ex);
        }
        return this.manager.pushToNative(false);
    }
}
