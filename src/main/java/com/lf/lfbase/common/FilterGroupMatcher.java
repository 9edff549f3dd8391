/*
 * Two helpers: one finds the colour of the warning definition tied to a filter scheme, the other
 * copies per-post forbidden-item settings from a main table to a new sub table.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 描述：   按方案查找预警着色<p>
 */
public final class FilterGroupMatcher {

    /**
     * 在预警定义列表中查找使用指定筛选方案的定义，返回其着色；没有时返回null
     */
    public static FilterGroup findDefineByType(ArrayList defines, FilterScheme scheme) throws Exception {
        // A null list, scheme or scheme id gives null rather than an exception.
        if (defines == null || scheme == null || scheme.schemeId == null) {
            return null;
        }
        // Returns the group of the first definition whose defineKey equals the scheme id ignoring
        // case; null entries are skipped.
        for (int i = 0; i < defines.size(); i++) {
            WarnDefine define = (WarnDefine) defines.get(i);
            if (define != null && scheme.schemeId.equalsIgnoreCase(define.defineKey)) {
                return define.group;
            }
        }
        return null;
    }

    /**
     * 新建子表后，主表上各岗位禁用的数据项目（xt_qxz_qx_items，id 为 表名$$$岗位）中子表也有的字段，
     * 在子表上同样禁用；子表上已有设置的岗位保持不变
     */
    public static void updatePermissions(String mainTable, String subTable) throws Exception {
        String mainPrefix = mainTable.trim() + BillSettings.tripleDollarMarker;
        String subPrefix = subTable.trim() + BillSettings.tripleDollarMarker;
        // Rows come back flattened as id, forbid_items pairs, so row i is at positions i*2 and
        // i*2+1.
        String[] rows = SqlQuery.queryRows("select id,forbid_items from xt_qxz_qx_items");
        // Indexes every existing id so posts that already have a sub-table setting are left alone.
        LowerCaseMap subIds = new LowerCaseMap();
        for (int i = 0; rows != null && i < rows.length / 2; i++) {
            subIds.putIgnoreCase(rows[i * 2].trim(), rows[i * 2]);
        }
        ArrayList sqls = new ArrayList();
        ArrayList params = new ArrayList();
        for (int i = 0; rows != null && i < rows.length / 2; i++) {
            String id = rows[i * 2].trim();
            // The prefix test ignores case; only ids beginning with the main table name and the
            // marker are copied.
            if (!id.toLowerCase().startsWith(mainPrefix.toLowerCase())) {
                continue;
            }
            // The post part is kept: with main "A" and sub "B", the id "A<marker>p1" becomes
            // "B<marker>p1".
            String subId = subPrefix + id.substring(mainPrefix.length());
            if (subIds.getIgnoreCase(subId) != null) {
                continue;
            }
            String[] items = WebUtil.splitTrimmed(rows[i * 2 + 1], ",");
            String forbidItems = "";
            // Keeps only forbidden items that also exist as columns of the sub table, building
            // ",x,y" whose leading comma is dropped when inserted.
            for (int j = 0; j < items.length; j++) {
                if (TableMetaUtil.hasColumn(subTable.trim(), items[j])) {
                    forbidItems = forbidItems + "," + items[j];
                }
            }
            // A post whose forbidden items do not overlap the sub table gets no row.
            if (forbidItems.length() > 0) {
                sqls.add("insert xt_qxz_qx_items (id,forbid_items) values (?,?)");
                params.add(new Object[] { subId, forbidItems.substring(1) });
            }
        }
        // All inserts go to SqlUpdater in one call with parameter arrays aligned to the
        // statements.
        if (sqls.size() > 0) {
            SqlUpdater.executeUpdates((String[]) sqls.toArray(new String[sqls.size()]),
                    (Object[][]) params.toArray(new Object[params.size()][]));
        }
        // The permission cache is cleared even when nothing was inserted.
        QxItemCache.clearCache();
    }

}
