/*
 * Result of parsing a content config: the resource URLs to fetch, a check interval that
 * XmlContentStore supplies in seconds, and a replaceExisting flag that the two-argument
 * constructor leaves false. The set is stored as given, not copied.
 */
package unnamed;

import java.util.Set;

public class ResourceManifest {
    final long interval;
    final Set<String> resourceUrls;
    final boolean replaceExisting;

    public ResourceManifest(Set<String> resourceUrls, long interval) {
        this(resourceUrls, interval, false);
    }

    public ResourceManifest(Set<String> resourceUrls, long interval, boolean replaceExisting) {
        this.resourceUrls = resourceUrls;
        this.interval = interval;
        this.replaceExisting = replaceExisting;
    }
}
