/*
 * Tracks cache entries in two parallel 256-slot arrays, primary and secondary, beside an int table
 * of six ints per slot whose first int is the key. totalUsage sums getUsage over what is stored,
 * and stores respect the limit from setLimits. copyEntry copies a keyed slot's entries into
 * another cache and enlarges that cache's limit by their size.
 */
package com.opera.mini;

final class MemoryCache {

    CacheEntry[] primary;
    CacheEntry[] secondary;
    int[] table;
    int limit;
    int reserved;
    int entryCount;
    private int ownerKey;
    int totalUsage;

    final void setOwnerKey(int value) {
        ownerKey = value;
    }

    final void setLimits(int max, int reserve) {
        // A max of 0 or less removes the limit, since limit 0 makes hasRoom always true.
        if (max <= 0) {
            limit = 0;
            reserved = 0;
        } else {
            // With max 100 and reserve 30, limit is 70 and reserved 30. A reserve at or above max
            // still leaves a limit of 1.
            limit = Math.max(1, max - reserve);
            reserved = reserve;
        }
    }

    final boolean hasRoom(final int requiredSpace) {
        // The test is strict: with limit 70 and usage 60, an entry of size 10 does not fit.
        return this.limit == 0
                || this.totalUsage + requiredSpace < this.limit;
    }

    final void clearSlot(final int slot,
                         final boolean clearSecondary,
                         final boolean clearPrimary) {
        if (clearSecondary) {
            final CacheEntry entry = secondary[slot];
            if (entry != null) {
                totalUsage -= entry.getUsage();
                secondary[slot] = null;
            }
        }
        if (clearPrimary) {
            final CacheEntry entry = primary[slot];
            if (entry != null) {
                totalUsage -= entry.getUsage();
                primary[slot] = null;
            }
        }
    }

    /**
     * primaryEntry goes into the array chosen first by primaryFirst and secondaryEntry into the
     * other. The result is false only when the first store fails; the second store's result is
     * ignored.
     */
    final boolean put(final int slot, final boolean primaryFirst,
                      final CacheEntry primaryEntry,
                      final CacheEntry secondaryEntry) {
        CacheEntry[] first;
        CacheEntry[] second;
        if (primaryFirst) {
            first = primary;
            second = secondary;
        } else {
            first = secondary;
            second = primary;
        }
        if (!this.store(first, slot, primaryEntry)) {
            return false;
        }
        if (null != secondaryEntry) {
            this.store(second, slot, secondaryEntry);
        }
        return true;
    }

    private boolean store(final CacheEntry[] store, final int slot, final CacheEntry entry) {
        // The old entry is removed before the room check, so when the new one does not fit, the
        // slot is left empty with its usage already released.
        final CacheEntry previous = store[slot];
        if (previous != null) {
            this.totalUsage -= previous.getUsage();
            store[slot] = null;
        }
        final int size = entry.getUsage();
        if (!this.hasRoom(size)) {
            return false;
        }
        store[slot] = entry;
        this.totalUsage += size;
        return true;
    }

    /**
     * Entries are shared by reference, and the secondary entry goes along only when owner equals
     * ownerKey. When the target has a limit, each copied size raises target.limit and lowers
     * target.reserved (floored at 0), so copies draw on the reserve. No room check is made.
     */
    final boolean copyEntry(
            final int key,
            final int owner,
            final MemoryCache target,
            final int targetIndex) {
        final int index = this.findSlot(key);
        if (!this.matches(index, key)) {
            return false;
        }
        final CacheEntry primaryEntry = this.primary[index];
        if (primaryEntry != null) {
            int size = primaryEntry.getUsage();
            target.primary[targetIndex] = primaryEntry;
            target.totalUsage += size;
            if (target.limit > 0) {
                target.limit += size;
                target.reserved -= size;
            }
        }
        if (owner == this.ownerKey) {
            final CacheEntry secondaryEntry = this.secondary[index];
            if (secondaryEntry != null) {
                int size = secondaryEntry.getUsage();
                target.secondary[targetIndex] = secondaryEntry;
                target.totalUsage += size;
                if (target.limit > 0) {
                    target.limit += size;
                    target.reserved -= size;
                }
            }
        }
        if (target.reserved < 0) {
            target.reserved = 0;
        }
        final int[] targetTable = target.table;
        // Only the top bit of the source record's third int is OR-ed in; the other target bits
        // stay.
        final int flagIndex = targetIndex * 6 + 2;
        targetTable[flagIndex] |= this.table[index * 6 + 2] & 0x80000000;
        return true;
    }

    final int findSlot(final int key) {
        return AppUtils.findIndex(this.table,
                this.entryCount, 6, key);
    }

    final boolean matches(final int slot, final int key) {
        return slot < this.entryCount
                && this.table[slot * 6]
                == key;
    }

    MemoryCache() {
        this.table = new int[1536];
        this.primary = new CacheEntry[256];
        this.secondary = new CacheEntry[256];
    }
}
