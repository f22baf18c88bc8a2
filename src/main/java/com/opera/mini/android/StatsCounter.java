/*
 * Keeps one named set of per-key counts and renders it as JSON. Counts grow through increment and
 * merge, come back from stored JSON through load, and are written out whole through toJson or, for
 * reports, as a name-prefixed fragment through toJsonLimited, which caps the output at 20 keys.
 * CountEntry carries key and count pairs so the surplus keys can be ranked.
 */
package com.opera.mini.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class StatsCounter {
    private final String name;
    /**
     * Keys are host labels, possibly with ivld appended; absent keys count as zero.
     */
    private final Map<String, Integer> counts;

    public StatsCounter(String name) {
        this.name = name;
        this.counts = new HashMap<String, Integer>();
    }

    public final void clear() {
        this.counts.clear();
    }

    public final void increment(String key) {
        // A key seen for the first time stores 1.
        this.counts.put(key, valueOrZero(this.counts.get(key)) + 1);
    }

    public final void merge(StatsCounter otherStats) {
        for (Map.Entry<String, Integer> entry : otherStats.counts.entrySet()) {
            // Counts are added, so merging {apl:2} into {apl:3, r:1} leaves {apl:5, r:1}; the
            // other counter is left unchanged.
            this.counts.put(entry.getKey(), valueOrZero(this.counts.get(entry.getKey())) + entry.getValue());
        }
    }

    private static int valueOrZero(Integer value) {
        return value == null ? 0 : value;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public final void load(JSONObject stats) throws JSONException {
        if (stats != null) {
            Iterator<String> iterator = stats.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Loaded values replace existing counts for the same key rather than adding; a
                // non-integer value throws and stops the load partway.
                this.counts.put(key, Integer.valueOf(stats.getInt(key)));
            }
        }
    }

    private String toJsonEntry() {
        String resultStr;
        String countStr = "\"" + this.name + "\":";
        try {
            resultStr = countStr + toJson().toString();
        } catch (Exception e) {
            // If building the JSON fails, the name is still emitted with an empty object so the
            // surrounding fragment stays well formed.
            resultStr = countStr + "{}";
        }
        return resultStr;
    }

    // Keeps the known keys and fills up to 20 entries with the highest remaining counts
    public final String toJsonLimited() {
        // At 20 keys or fewer nothing is dropped.
        if (this.counts.size() <= 20) {
            return toJsonEntry();
        }
        Map<String, Integer> knownEntries = new HashMap<String, Integer>();
        for (String key : knownKeys) {
            if (this.counts.containsKey(key)) {
                knownEntries.put(key, this.counts.get(key));
            }
        }
        List<CountEntry> unknownEntries = entriesExcluding(knownEntries);
        Collections.sort(unknownEntries, new Comparator<CountEntry>() {
            @Override
            public final int compare(CountEntry x, CountEntry y) {
                // Sorts by descending count; Collections.sort is stable, so ties keep the map's
                // iteration order.
                return y.count - x.count;
            }
        });
        JSONObject result = new JSONObject();
        putEntries(knownEntries, result);
        // With 25 keys of which apl and other are known, 2 known plus the top 18 of the 23 others
        // gives 20; since there are only seven known keys, at least 13 ranked keys always fit.
        putTopEntries(knownEntries.size(), unknownEntries, result);
        return "\"" + this.name + "\":" + result.toString();
    }

    private static void putTopEntries(int knownSize, List<CountEntry> unknownEntries, JSONObject result) {
        int unknownCount = 20 - knownSize;
        for (int i = 0; i < unknownCount && i < unknownEntries.size(); i++) {
            CountEntry entry = unknownEntries.get(i);
            try {
                result.put(entry.key, entry.count);
            } catch (Exception e) {
            }
        }
    }

    private static void putEntries(Map<String, Integer> knownEntries, JSONObject result) {
        for (Map.Entry<String, Integer> entry : knownEntries.entrySet()) {
            try {
                result.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
            }
        }
    }

    private List<CountEntry> entriesExcluding(Map<String, Integer> excludedEntries) {
        List<CountEntry> result = new ArrayList<CountEntry>(this.counts.size());
        for (Map.Entry<String, Integer> entry : this.counts.entrySet()) {
            if (!excludedEntries.containsKey(entry.getKey())) {
                result.add(new CountEntry(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Labels always kept in full reports; the ivld forms match the suffix DownloadStatistics
     * appends.
     */
    private static String[] knownKeys = new String[]{"apl", "gpl", "r", "other", "aplivld", "gplivld", "otherivld"};
}
