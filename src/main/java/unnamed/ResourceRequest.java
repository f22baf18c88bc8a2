/*
 * Common request type for module downloads: ModuleConfig extends it for config fetches, and
 * ModuleManager builds plain ones for resource files.
 */
package unnamed;

/**
 * A fetch target, with the Last-Modified and ETag values of its last response.
 */
public class ResourceRequest {
    private String name = null;
    /**
     * The type defaults to config, but the constructor always sets it.
     */
    private ResourceType type = ResourceType.TYPE_CONFIG;
    private String url = null;
    private String lastModified = null;
    private String etag = null;

    /**
     * lastModified and etag stay null until set.
     */
    public ResourceRequest(String name, ResourceType type, String url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public final boolean isConfig() {
        return this.type == ResourceType.TYPE_CONFIG;
    }

    public final String getName() {
        return this.name;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * ModuleManager finds the owning config by this URL, so it must not change while a request is
     * pending.
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getLastModified() {
        return this.lastModified;
    }

    public final void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public final String getEtag() {
        return this.etag;
    }

    public final void setEtag(String etag) {
        this.etag = etag;
    }
}
