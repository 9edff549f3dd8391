package com.lf.lfbase.common;

/**
 * 统计项目的缓存。
 */
public final class CountCache2 {
    private static LowerCaseMap cache = new LowerCaseMap();
    /**
     * The map is private and only clearing is exposed here.
     */
    public static void clearCache() { cache.clear(); }
}
