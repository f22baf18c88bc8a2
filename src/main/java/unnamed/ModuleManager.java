/*
 * Process-wide manager that keeps registered module configs current and caches their resource
 * files in "OCMManager/<module>/" under the app's files directory. init must run first, since it
 * sets the static context and the cache path. registerCallback pairs each config with its
 * callback, and scheduleUpdateCheck starts downloads for modules that are due. onResponse then
 * fetches missing resources one at a time, reports onResult and saves the config. pendingRequests
 * maps each in-flight URL back to its config.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class ModuleManager implements FetchListener {
    private static String cacheDirPath = null;
    private static Context appContext = null;
    private static ModuleManager instance = null;
    /**
     * Keyed by the config instance itself, since neither ModuleConfig nor ResourceRequest
     * overrides equals or hashCode.
     */
    static HashMap moduleCallbacks = new HashMap();
    /**
     * Synchronized because downloads run on their own threads; each call is atomic, but a get
     * followed by a remove is not.
     */
    static Map pendingRequests = Collections.synchronizedMap(new HashMap());

    public static ModuleManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; the contexts passed to later calls are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ModuleManager(context);
        }
    }

    private ModuleManager(Context context) {
        appContext = context;
        File dir = new File(appContext.getFilesDir(), "OCMManager");
        FileUtils.ensureDirectory(dir);
        cacheDirPath = dir.getAbsolutePath() + "/";
    }

    private void startDownload(ResourceRequest request) {
        ContentFetcher fetcher = new ContentFetcher(appContext, request);
        fetcher.addListener(this);
        new Thread(fetcher).start();
    }

    private static void clearDirectory(String dirName) {
        File dir = new File(cacheDirPath + dirName);
        FileUtils.ensureDirectory(dir);
        File[] fileList = dir.listFiles();
        if (fileList != null && fileList.length >= 0) {
            for (int i = 0; i < fileList.length && fileList[i].isFile(); i++) {
                fileList[i].delete();
            }
        }
    }

    /**
     * Resources are cached under the last segment of their URL, so ".../img/a.png" becomes
     * "<cache>/<module>/a.png".
     */
    public static File getCachedFile(String moduleName, String localPath) {
        return new File(new File(cacheDirPath + moduleName), localPath);
    }

    /**
     * Queues only the first missing resource and returns false; that download's response comes
     * back through here, so resources download one at a time. The callback gets onResult(checkOk)
     * only once all of them exist.
     */
    private boolean checkResources(ModuleConfig moduleConfig, boolean checkOk) {
        List resources = moduleConfig.getResources();
        boolean ret = true;
        for (int i = 0; i < resources.size(); i++) {
            String resourceUrl = (String) resources.get(i);
            String localPath = resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1);
            if (!getCachedFile(moduleConfig.getName(), localPath).exists()) {
                pendingRequests.put(resourceUrl, moduleConfig);
                startDownload(new ResourceRequest(moduleConfig.getName(), ResourceType.TYPE_RESOURCE, resourceUrl));
                return false;
            }
        }
        Object callback =  moduleCallbacks.get(moduleConfig);
        if (callback != null) {
            ((ModuleCallback) callback).onResult(checkOk);
        }
        return ret;
    }

    @Override
    public final void onResponse(ResourceRequest request, int responseCode, byte[] content) {
        boolean notModified = true;
        ModuleConfig config = (ModuleConfig) pendingRequests.get(request.getUrl());
        pendingRequests.remove(request.getUrl());
        if (request.isConfig()) {
            // On 200 the config text is replaced; if the callback reports no new version, nothing
            // is saved.
            if (responseCode == 200) {
                config.setConfig(new String(content));
                if (!hasNewVersionFor(config)) {
                    peekCallback(config);
                    return;
                }
                // A new version discards the cached files, so its resources are fetched again.
                clearDirectory(config.getName());
            } else {
                hasNewVersionFor(config);
            }
        } else {
            String localPath = request.getUrl().substring(request.getUrl().lastIndexOf("/") + 1);
            if (!FileUtils.writeFile(cacheDirPath + config.getName() + "/" + localPath, content)) {
                peekCallback(config);
                return;
            }
        }
        // Within a response, onResult(true) follows only a 304.
        if (responseCode != 304) {
            notModified = false;
        }
        // Saving, which stamps a new update time, waits until every resource is present.
        if (checkResources(config, notModified)) {
            config.save();
        }
    }

    @Override
    public final void onFailure(ResourceRequest request) {
        ModuleConfig config = (ModuleConfig) pendingRequests.get(request.getUrl());
        pendingRequests.remove(request.getUrl());
        peekCallback(config);
    }

    /**
     * Must be called before scheduleUpdateCheck for the module to be checked.
     */
    public static void registerCallback(ModuleCallback callback) {
        ModuleConfig config = callback.getModuleConfig();
        moduleCallbacks.put(config, callback);
        config.load();
    }

    public final void scheduleUpdateCheck() {
        // Runs once, 3000 ms later, on the timer's own thread, which then ends. An exception stops
        // the check of the remaining modules.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                timer.cancel();
                try {
                    for (ModuleConfig config : (Set<ModuleConfig>) moduleCallbacks.keySet()) {
                        if (((ModuleCallback) moduleCallbacks.get(config)).needsCheck()) {
                            long now = System.currentTimeMillis();
                            boolean isTimeToDownload;
                            // The module is due once nextPing seconds have passed: update time T
                            // with nextPing 86400 is due from T + 86,400,000 ms.
                            if (config.getNextPing() * 1000L + config.getUpdateTime() <= now) {
                                isTimeToDownload = true;
                            } else {
                                isTimeToDownload = false;
                            }

                            if (isTimeToDownload) {
                                pendingRequests.put(config.getUrl(), config);
                                startDownload(config);
                            } else {
                                // A module that is not yet due still has its resource list
                                // checked, and any missing files are downloaded.
                                hasNewVersionFor(config);
                                checkResources(config, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("OCMManager", "tryCheckAllModuleUpdate error");
                }
            }
        }, 3000);
    }

    private static boolean hasNewVersionFor(ModuleConfig moduleConfig) {
        ModuleCallback moduleCallback = (ModuleCallback) moduleCallbacks.get(moduleConfig);
        if (moduleCallback != null) {
            return moduleCallback.hasNewVersion();
        }
        return false;
    }

    private static void peekCallback(ModuleConfig moduleConfig) {
        ModuleCallback moduleCallback = (ModuleCallback) moduleCallbacks.get(moduleConfig);
    }
}
