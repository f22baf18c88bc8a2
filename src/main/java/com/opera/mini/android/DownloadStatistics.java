/*
 * Counts download starts and completions per host label and keeps them in shared preferences
 * across restarts. Each event goes through record, which bumps one of two counter pairs and saves
 * at once. A report is takeStatsJson, which folds pending counts in and diverts new events to the
 * pending pair, followed by reset, which clears what was reported, moves events recorded meanwhile
 * back into the main pair and ends the diversion.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class DownloadStatistics {
    private static DownloadStatistics instance;
    private static Context appContext;
    /**
     * Index 0 counts starts and 1 counts completions, the same order as statTypes and as the
     * stored JSON arrays.
     */
    private final StatsCounter[] downloadCounters;
    private final StatsCounter[] pendingCounters;
    private boolean pendingMode;
    private static final String apilParam = "\"apil\":" + OupengUtils.getSdkVersion();
    private static final String[] statTypes = {"dlStart", "dlComp"};

    private DownloadStatistics(Context context) {
        appContext = context;
        this.downloadCounters = new StatsCounter[2];
        this.pendingCounters = new StatsCounter[2];
        for (int i = 0; i < 2; i++) {
            this.downloadCounters[i] = new StatsCounter(statTypes[i]);
            this.pendingCounters[i] = new StatsCounter(statTypes[i]);
        }
        this.pendingMode = false;
    }

    public static synchronized DownloadStatistics getInstance(Context context) {
        if (instance == null) {
            // The constructor assigns appContext, which the preference read below relies on.
            instance = new DownloadStatistics(context.getApplicationContext());
            SharedPreferences prefs = appContext.getSharedPreferences("nhorizon_download_statistics_prefs", Context.MODE_PRIVATE);
            String stats = prefs.getString("download_statistics", null);
            String pendingStats = prefs.getString("pending_statistics", null);
            loadStats(stats, instance.downloadCounters);
            loadStats(pendingStats, instance.pendingCounters);
        }
        return instance;
    }

    public final void reset() {
        for (StatsCounter counter : this.downloadCounters) {
            counter.clear();
        }
        this.pendingMode = false;
        // Events recorded while the report was out sit in the pending counters; merging them now
        // keeps them for the next report.
        mergePending();
        save();
    }

    private static void loadStats(String json, StatsCounter[] counters) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonCounters = new JSONArray(json);
                int size = jsonCounters.length();
                for (int i = 0; i < size; i++) {
                    // Array position maps to counter position, so element 0 feeds dlStart; a parse
                    // error is dropped and leaves whatever was loaded up to that point.
                    counters[i].load(jsonCounters.getJSONObject(i));
                }
            } catch (Exception e) {
            }
        }
    }

    private void save() {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("nhorizon_download_statistics_prefs", Context.MODE_PRIVATE).edit();
        putStats(edit, "download_statistics", this.downloadCounters);
        putStats(edit, "pending_statistics", this.pendingCounters);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    private static void putStats(SharedPreferences.Editor editor, String key, StatsCounter[] counters) {
        try {
            JSONArray allJson = new JSONArray();
            for (StatsCounter counter : counters) {
                allJson.put(counter.toJson());
            }
            editor.putString(key, allJson.toString());
        } catch (Exception e) {
        }
    }

    public final void recordStart(String host) {
        record(host, 0, false);
    }

    public final void recordComplete(String host, String filenameURL) {
        // An address ending in .apk that the utility check rejects is also counted under its host
        // label with ivld appended.
        record(host, 1, filenameURL.endsWith(".apk") && !OupengUtils.isValidApk(appContext, filenameURL));
    }

    private void record(String host, int statsIndex, boolean invalid) {
        if (!TextUtils.isEmpty(host)) {
            StatsCounter[] statsArr;
            host = extractHost(host);
            // While a report is in flight, new events go to the pending counters
            if (this.pendingMode) {
                statsArr = this.pendingCounters;
            } else {
                statsArr = this.downloadCounters;
            }
            statsArr[statsIndex].increment(host);
            if (invalid) {
                statsArr[statsIndex].increment(host + "ivld");
            }
            // Every event is persisted at once, so each call costs a preference write.
            save();
        }
    }

    public final String takeStatsJson() {
        this.pendingMode = true;
        mergePending();
        // Yields a member fragment rather than a full object, in the form
        // "dlstat":{"dlStart":{...},"dlComp":{...},"apil":...}; nothing is saved or cleared here,
        // so reset must follow once the report is done.
        return "\"dlstat\":{" + this.downloadCounters[0].toJsonLimited() + "," + this.downloadCounters[1].toJsonLimited() + "," + apilParam + "}";
    }

    private void mergePending() {
        for (int i = 0; i < this.downloadCounters.length; i++) {
            // Adds each pending count to the main counter, then empties the pending one so no
            // count is merged twice.
            this.downloadCounters[i].merge(this.pendingCounters[i]);
            this.pendingCounters[i].clear();
        }
    }

    private static String extractHost(String address) {
        String group = null;
        try {
            Matcher matcher = Pattern.compile("^http(s)?://(\\w+?)\\.oupeng\\.com").matcher(address);
            if (matcher.find()) {
                group = matcher.group(2);
            }
        } catch (Exception e) {
        }
        return TextUtils.isEmpty(group) ? "other" : group;
    }
}
