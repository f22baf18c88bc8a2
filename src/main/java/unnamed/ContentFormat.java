package unnamed;

public enum ContentFormat {
    XML("xml"), JSON("json");

    private final String extension;

    private ContentFormat(String extension2) {
        this.extension = extension2;
    }

    public final String toString() {
        return this.extension;
    }
}
