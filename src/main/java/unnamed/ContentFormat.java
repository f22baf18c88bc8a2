/*
 * Content formats whose toString yields the extension used in config file names and URLs; for
 * example, XML gives "config.xml".
 */
package unnamed;

public enum ContentFormat {
    XML("xml"), JSON("json");

    private final String extension;

    private ContentFormat(String extension) {
        this.extension = extension;
    }

    public final String toString() {
        return this.extension;
    }
}
