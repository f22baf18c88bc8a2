/*
 * Holds one start-page link parsed from the pushed XML: its label, target URL and two icon file
 * names.
 */
package unnamed;

final class LinkItem {

    String label;
    String url;
    String normalIconFile;
    String focusIconFile;

    public LinkItem(String label, String url, String normalIconFile,
                    String focusIconFile) {
        this.label = label;
        this.url = url;
        this.normalIconFile = normalIconFile;
        this.focusIconFile = focusIconFile;
    }

}
