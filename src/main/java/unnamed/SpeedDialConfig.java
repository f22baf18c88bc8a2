/*
 * Holds one parsed speed dial config: the thumbnail URL set and interval passed to
 * ResourceManifest, plus the parsed item list.
 */
package unnamed;

import java.util.List;
import java.util.Set;

final class SpeedDialConfig extends ResourceManifest
{
    List items;
    
    public SpeedDialConfig(final Set thumbnailUrls, final long interval, final List items) {
        super(thumbnailUrls, interval);
        this.items = items;
    }
}
