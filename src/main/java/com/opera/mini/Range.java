/*
 * Holds a current value with bounds that start at 0 and Integer.MAX_VALUE.
 */
package com.opera.mini;

class Range {
    public int current;
    public int minimum;
    public int maximum;

    Range() {
        this.minimum = 0;
        this.maximum = Integer.MAX_VALUE;
    }
}
