/*
 * Orders two longs as Long.compare does, returning -1, 0 or 1.
 */
package de.velvitra.android.util;

/**
 * Comparison of primitive longs.
 */
public class Longs {
    private Longs() {
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
