/*
 * Keeps one process-wide map of ListModel objects keyed by the trimmed list id; a missing entry is
 * created, loaded with load(id) and stored on first request, and later requests reuse it.
 * getOrCreate returns the result of copy() on the cached model, while getCached returns the cached
 * instance itself. Both getters set the current group to BillSettings.defaultFlag. remove and
 * clearCache drop entries, so the next request loads the list again.
 */
package com.lf.lfbase.common;

/**
 * ListModel 全局缓存管理器
 */
public final class ConfigCache {

    /** 全局列表缓存 */
    private static LowerCaseMap cache = new LowerCaseMap();

    /** 最近一次取缓存时记录的标识 */
    private static String currentGroup = "0";

    /**
     * 获取当前标识
     */
    public static String getCurrentGroup() {
        return currentGroup;
    }

    // ========== 基础方法 ==========

    /**
     * 移除缓存中的指定键
     */
    public static void remove(String key) throws Exception {
        cache.remove(key);
    }

    /**
     * 获取列表副本（缓存中没有则新建、加载并放入缓存）
     */
    public static ListModel getOrCreate(String listId) throws Exception {
        currentGroup = BillSettings.defaultFlag;

        // The lookup and the store use the trimmed id, but load receives the id as it was passed
        // in.
        ListModel list = (ListModel) cache.getIgnoreCase(listId.trim());
        if (list == null) {
            list = new ListModel();
            list.load(listId);
            cache.putIgnoreCase(listId.trim(), list);
        }

        if (list != null) {
            return list.copy();
        }

        return null;
    }

    /**
     * 获取缓存的 ListModel（缓存中没有则新建、加载并放入缓存）
     */
    public static ListModel getCached(String prefixKey) throws Exception {
        currentGroup = BillSettings.defaultFlag;

        ListModel list = (ListModel) cache.getIgnoreCase(prefixKey.trim());
        if (list == null) {
            list = new ListModel();
            list.load(prefixKey);
            cache.putIgnoreCase(prefixKey.trim(), list);
        }

        if (list != null) {
            return list;
        }

        return null;
    }

    /**
     * 清空全部缓存
     */
    public static void clearCache() {
        cache.clear();
    }
}
