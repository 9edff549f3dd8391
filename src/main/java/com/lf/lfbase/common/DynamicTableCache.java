/*
 * Caches date range controls read from xt_dynamic_table, keyed by table name without regard to
 * case. get fills the map from every row. Unless BillSettings.enabledFlag is "1", it clears and
 * reloads on every call; otherwise it loads only while the map is empty. It returns a copy of the
 * matching control, or null.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 动态表定义缓存。
 */
public final class DynamicTableCache {
    private static LowerCaseMap mCache = new LowerCaseMap();

    /**
     * 清除动态表格缓存。
     */
    public static void clear() {
        mCache.clear();
    }

    private static void loadAll() throws Exception, SQLException {
        String lSql = "";

        // The eight selected columns are in a fixed order that the constructor arguments below
        // follow. Column 0, the table name, is also used as the key.
        lSql += " select table_name,template,filter_title,filter_name,filter_type, item_date_format,default_value1,default_value2  from xt_dynamic_table"; // xt_dynamic_table(8)

        String[] lArrItem = SqlQuery.queryRows(lSql);
        DateRangeControl lControl;
        // The rows are flat, with 8 values each. For example, 16 values give 2 controls.
        for (int i = 0; i < lArrItem.length / 8; i++) {
            lControl =
                    new DateRangeControl(
                            lArrItem[i * 8],
                            lArrItem[i * 8 + 1],
                            lArrItem[i * 8 + 2],
                            lArrItem[i * 8 + 3],
                            lArrItem[i * 8 + 4],
                            lArrItem[i * 8 + 5],
                            lArrItem[i * 8 + 6],
                            lArrItem[i * 8 + 7]);
            mCache.putIgnoreCase(lArrItem[i * 8], lControl);
        }
    }

    /**
     * 获取动态表格。
     * 
     * @param pTableName 表格名称
     * @return 动态表格实例
     * @throws Exception 处理失败时抛出异常
     */
    public static DateRangeControl get(String pTableName) throws Exception {
        // A blank name returns null without loading the cache.
        if (WebUtil.isBlank(pTableName)) {
            return null;
        }

        if ((BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            // Clearing before the reload drops entries for tables that are no longer in
            // xt_dynamic_table.
            mCache.clear();
            loadAll();
        } else {
            if (mCache.isEmpty()) {
                loadAll();
            }
        }

        DateRangeControl lRet = null;
        lRet = (DateRangeControl) mCache.getIgnoreCase(pTableName);

        if (lRet != null) {
            return lRet.copy();
        }

        // An unknown table name gives null rather than an exception.
        return null;
    }
}
