/*
 * Keeps one static map shared by all callers; clearCache empties it.
 */
package com.lf.lfbase.common;

/**
 * xt_value_limit 的缓存。
 */
public final class ValueLimitCache {
    private static LowerCaseMap cache = new LowerCaseMap();
    public static void clearCache() { cache.clear(); }
}
