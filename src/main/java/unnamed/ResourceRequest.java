package unnamed;

/**
 * A fetch target. ModuleConfig reuses localPath and imagePath to keep its "lastmodify" and "etag"
 * values.
 */
public class ResourceRequest {
    private String name = null;
    private ResourceType type = ResourceType.TYPE_CONFIG;
    private String url = null;
    private String localPath = null;
    private String imagePath = null;

    /**
     * localPath and imagePath stay null until set.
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

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
