/*
 * Holds the usage-limit rows as a static array, rebuilt through loadLimits.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 模块使用时段限制的缓存：xt_table_use_limit 的各行
 * (id, 受限的权限组, 模块id, 时段 day/week/month/year/天数, 不受限的权限组)
 */
public final class TableUseLimitCache {
    private static TableUseLimit[] limits = null;

    public static void clearCache() {
        limits = null;
    }

    private static void loadLimits() throws Exception {
        // Results are read in groups of five, so the table must return exactly five columns per
        // row.
        String[] rows = SqlQuery.queryRows(" select * from xt_table_use_limit ");
        // The same buffer is reused for every row; parse copies the trimmed values out of it.
        // Nulls become "" so trim cannot fail.
        String[] row = new String[5];
        TableUseLimit[] infos = new TableUseLimit[rows.length / 5];
        for (int i = 0; i < infos.length; i++) {
            for (int j = 0; j < 5; j++) {
                row[j] = rows[i * 5 + j] == null ? "" : rows[i * 5 + j];
            }
            infos[i] = new TableUseLimit();
            infos[i].parse(row);
        }
        limits = infos;
    }

    public static TableUseLimit[] getLimits() throws Exception {
        // When BillSettings.enabledFlag is not "1", the table is re-read on every call. Only with
        // the flag set does the array stay cached until clearCache.
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
            loadLimits();
        } else if (limits == null) {
            loadLimits();
        }
        return limits;
    }
}
