package unnamed;

import java.util.List;
import java.util.Set;

/**
 * The manifest half holds the thumbnail URIs and the interval; items holds the favorites.
 */
final class SpeedDialConfig extends ResourceManifest
{
    List items;
    
    public SpeedDialConfig(final Set set, final long n, final List items) {
        super(set, n);
        this.items = null;
        this.items = items;
    }
}
