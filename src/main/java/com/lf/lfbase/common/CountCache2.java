/*
 * Empties the shared CountItemCache.items map in place; the map object itself is kept.
 */
package com.lf.lfbase.common;

/**
 * 统计项目的缓存：即 CountItemCache，清空后下次使用时重新加载。
 */
public final class CountCache2 {
    public static void clearCache() { CountItemCache.items.clear(); }
}
