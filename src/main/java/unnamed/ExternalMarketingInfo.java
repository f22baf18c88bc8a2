/*
 * Plain holder filled by ExternalMarketingStore.parseInfo; each field is a raw XML attribute
 * string, or null when the attribute is absent.
 */
package unnamed;

final class ExternalMarketingInfo {
    String id;
    String version;
    String status;
    String title;
    String desc;
    String url;
    String fileName;
    String cancelButton;
    String okButton;

    String apiLevel;
    String cpuArch;
    String isWifi;

    ExternalMarketingInfo() {
    }

}
