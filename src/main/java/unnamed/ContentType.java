/*
 * Kinds of pushed content; each label is used verbatim as the XML root tag, the storage directory
 * name, the config URL path segment and the preference key prefix.
 */
package unnamed;

public enum ContentType {
    EXTERNAL_MARKETING("ExternalMarketing"),
    LEFT_SCREEN_TOP_SEARCH("LeftScreenTopsearch"),
    LEFT_SCREEN_TOP_SITES("LeftScreenTopsites"),
    LEFT_SCREEN_NAV("LeftScreenNav"),
    SPEED_DIAL("Favorites"),
    SPLASH_SCREEN("SplashScreen"),
    START_PAGE_LINK("StartPageLink"),
    WEB_PASS("WebPass");

    private final String label;

    private ContentType(String label) {
        this.label = label;
    }

    public final String toString() {
        return this.label;
    }
}
