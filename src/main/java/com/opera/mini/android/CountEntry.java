/*
 * Pairs a key with its count so StatsCounter can rank counts when trimming its report output.
 */
package com.opera.mini.android;

final class CountEntry {
    final String key;
    final Integer count;

    public CountEntry(String key, Integer count) {
        this.key = key;
        this.count = count;
    }

    @Override
    public final String toString() {
        return "StatisticsItem [mKey=" + this.key + ", mCount=" + this.count + "]";
    }
}
