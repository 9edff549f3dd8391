/*
 * Caches warning-level definitions as FilterGroup objects, keyed case-insensitively by trimmed
 * code. getLevel reloads from xt_warn_level_define on every call unless BillSettings.enabledFlag
 * is "1". In that case it loads only while the cache is empty, and clearCache forces the next
 * load.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 描述：   缓存警示方案<p>
 */
public final class WarnLevelCache {
    private static LowerCaseMap cache = new LowerCaseMap();

    public static void clearCache() {
        cache.clear();
    }

    private static void loadLevels() throws Exception {
        String sql = "select code,name,image,backgroud_color,word_color,link_color from xt_warn_level_define ";
        String[] dataset = SqlQuery.queryRows(sql);

        // Each row has six columns, and the first serves as both the cache key and the first
        // constructor argument.
        for (int loop = 0; loop < dataset.length / 6; loop++) {
            String id = dataset[loop * 6];
            FilterGroup item = new FilterGroup(dataset[loop * 6 + 0], dataset[loop * 6 + 1], dataset[loop * 6 + 2],
                    dataset[loop * 6 + 3], dataset[loop * 6 + 4], dataset[loop * 6 + 5]);
            cache.putIgnoreCase(id.trim(), item);
        }
    }

    public static FilterGroup getLevel(String id) throws Exception {
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
            // Reloading overwrites entries by key without clearing, so codes deleted from the
            // table stay cached until clearCache runs.
            loadLevels();
        } else if (cache.isEmpty()) {
            loadLevels();
        }
        FilterGroup rightscheme = (FilterGroup) cache.getIgnoreCase(id);
        // Returns the result of copy() on the cached entry, or null for an unknown code.
        return rightscheme == null ? null : rightscheme.copy();
    }

}
