/*
 * Holds a static LowerCaseMap that clearCache empties program-wide.
 */
package com.lf.lfbase.common;

public final class CacheHolder {
    private static LowerCaseMap cache = new LowerCaseMap();
    public static void clearCache() { cache.clear(); }
}
