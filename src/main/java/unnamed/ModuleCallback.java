/*
 * Lets a module steer ModuleManager's update check and receive its outcome.
 */
package unnamed;

public interface ModuleCallback {
    boolean hasNewVersion();

    boolean needsCheck();

    void onResult(boolean notModified);

    ModuleConfig getModuleConfig();
}
