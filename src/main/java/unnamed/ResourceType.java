/*
 * Tells a module's config fetch apart from a resource file download.
 */
package unnamed;

public enum ResourceType {
    TYPE_CONFIG,
    TYPE_RESOURCE
}
