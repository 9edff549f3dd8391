/*
 * Keeps a static case-insensitive map from statistic id to its CountConfig, filled from xt_count
 * by load.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 统计项目（xt_count 中的统计定义）的缓存，键为统计ID，值为 CountConfig。
 * 定义本身由 CountCache 读取。
 */
public final class CountItemCache {
    /** 已加载的统计定义 */
    public static LowerCaseMap items = new LowerCaseMap();

    /**
     * 读取全部统计定义放入缓存。
     * 
     * @throws Exception 处理失败时抛出异常
     */
    public static synchronized void load() throws Exception {
        // Fills a fresh map and assigns it only at the end, so readers of items never see a partly
        // filled map and a failure partway leaves the old map.
        LowerCaseMap loaded = new LowerCaseMap();
        String[] ids = SqlQuery.queryRows("select id from xt_count where list_id in (select id from xt_list)");
        for (int i = 0; i < ids.length; i++) {
            // The key is trimmed but CountCache.get receives the id exactly as read.
            loaded.putIgnoreCase(ids[i].trim(), CountCache.get(ids[i]));
        }
        items = loaded;
    }
}
