package unnamed;

import java.util.Set;

public class ResourceManifest {
    final long interval;
    final Set<String> resourceUrls;
    final boolean replaceExisting;

    public ResourceManifest(Set<String> resources2, long interval2) {
        this(resources2, interval2, false);
    }

    public ResourceManifest(Set<String> resources2, long interval2, boolean replaceExisting2) {
        this.resourceUrls = resources2;
        this.interval = interval2;
        this.replaceExisting = replaceExisting2;
    }
}
