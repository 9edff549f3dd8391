/*
 * Caches statistic configurations by id, ignoring case. loadAll reads every xt_count row whose
 * list exists. For each one it reads the group, target and target-operation rows and attaches them
 * to the CountConfig as CountGroupItem, CountMetric and CountTarget arrays. Both get methods
 * reload on every call unless BillSettings.enabledFlag is "1"; in that case they load only while
 * the cache is empty. Both return a copy, and the request variant also filters that copy by the
 * user's permissions. checkPermission decides for each metric from its countType.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class CountCache {
    /**
     * Keys are stored trimmed and lowercased, so "ABC " and "abc" refer to the same configuration.
     */
    private static LowerCaseMap mCache = new LowerCaseMap();

    /**
     * clear shares the class lock with both get methods, so it cannot run in the middle of a
     * reload.
     */
    public static synchronized void clear() {
        mCache.clear();
    }

    /**
     * loadAll is not synchronized itself and is called only from the synchronized get methods.
     */
    private static void loadAll() throws Exception, SQLException {
        String lSql = " select * from xt_count where list_id in (select id from xt_list)";
        // These buffers are reused for every row. Anything loadFromRow, fromArray or parse keeps
        // from the array itself is overwritten by the next row unless they copy the values out.
        String[] lCount = new String[12];
        String[] lCountGroup = new String[7];
        String[] lCountTarget = new String[8];

        String[] lArrCount = SqlQuery.queryRows(lSql);
        CountConfig lItem;
        String lCountID;
        // queryRows returns one flat array with 12 values per xt_count row. For example, 36 values
        // make 3 configurations, and a trailing partial row is dropped by the integer division.
        for (int i = 0; i < lArrCount.length / 12; i++) {
            for (int j = 0; j < 12; j++) {
                lCount[j] = lArrCount[i * 12 + j];
            }

            lItem = new CountConfig();
            // The first column is the count id. It is used both in the three child queries and as
            // the cache key.
            lCountID = lArrCount[i * 12];
            lItem.loadFromRow(lCount);

            // 读取分组数据
            lSql =
                    "select * from xt_count_group where count_id = '" + lCountID
                            + "'";
            String[] lArrCountGroup = SqlQuery.queryRows(lSql);
            lItem.dimensions =
                    new CountGroupItem[lArrCountGroup.length / 7];
            for (int j = 0; j < lArrCountGroup.length / 7; j++) {
                for (int k = 0; k < 7; k++) {
                    lCountGroup[k] = lArrCountGroup[j * 7 + k];
                }

                lItem.dimensions[j] =
                        new CountGroupItem();
                lItem.dimensions[j].fromArray(lCountGroup);
            }

            // 读取指标数据
            lSql =
                    "select * from xt_count_target where count_id = '"
                            + lCountID + "'";
            String[] lArrCountTarget = SqlQuery.queryRows(lSql);
            // Target rows have 8 values each, so 16 values give 2 metrics.
            lItem.metrics = new CountMetric[lArrCountTarget.length / 8];
            for (int j = 0; j < lArrCountTarget.length / 8; j++) {
                for (int k = 0; k < 8; k++) {
                    lCountTarget[k] = lArrCountTarget[j * 8 + k];
                }

                lItem.metrics[j] = new CountMetric();
                lItem.metrics[j].fromArray(lCountTarget);
            }

            // 读取指标计算数据
            lSql =
                    "select * from xt_count_target_operate where count_id = '"
                            + lCountID + "'";
            String[] lArrCountTargetOperate = SqlQuery.queryRows(lSql);
            // Operation rows have 7 values but are copied into the 8-slot target buffer, so slot 7
            // keeps a value from the last target row. CountTarget.parse reads only slots 0 to 6.
            lItem.joins =
                    new CountTarget[lArrCountTargetOperate.length / 7];
            for (int j = 0; j < lArrCountTargetOperate.length / 7; j++) {
                for (int k = 0; k < 7; k++) {
                    lCountTarget[k] = lArrCountTargetOperate[j * 7 + k];
                }

                lItem.joins[j] = new CountTarget();
                lItem.joins[j].parse(lCountTarget);
            }

            mCache.putIgnoreCase(lCountID.trim(), lItem);
        }
    }

    /**
     * 根据用户权限获取统计展现配置，返回的是缓存内容的副本。
     * 
     * @param pID 统计配置标识
     * @param pRequest Servlet请求
     * @return 统计展现配置
     * @throws Exception 处理失败时抛出异常
     * @throws SQLException 数据库失败时抛出异常
     */
    public static synchronized CountConfig get(String pID, HttpServletRequest pRequest) throws Exception, SQLException {
        // When the flag is anything other than "1", every call reloads all configurations and
        // their child rows.
        if ((BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            loadAll();
        } else {
            if (mCache.isEmpty()) {
                loadAll();
            }
        }

        CountConfig lRet = null;
        lRet = (CountConfig) mCache.getIgnoreCase(pID.trim());
        // An unknown id raises LFException with the code "error102".
        if (lRet == null) {
            throw new LFException("error102");
        }

        // 注意不能改变缓存的数据，所以需要产生副本
        lRet = lRet.copy();

        // 根据用户权限进行过滤
        lRet.filterByPermission(pRequest);

        return lRet;
    }

    /**
     * 获取统计展现配置，返回的是缓存内容的副本。
     * 
     * @param pID 统计配置标识
     * @return 统计展现配置
     * @throws Exception 处理失败时抛出异常
     * @throws SQLException 数据库失败时抛出异常
     */
    public static synchronized CountConfig get(String pID) throws Exception, SQLException {
        // This works like the request variant but returns the copy without any permission
        // filtering.
        if ((BillSettings.enabledFlag.equalsIgnoreCase("1") == false)) {
            loadAll();
        } else {
            if (mCache.isEmpty()) {
                loadAll();
            }
        }

        CountConfig lRet = null;
        lRet = (CountConfig) mCache.getIgnoreCase(pID.trim());
        if (lRet == null) {
            throw new LFException("error102");
        }

        // 注意不能改变缓存的数据，所以需要产生副本
        lRet = lRet.copy();

        return lRet;
    }

    /**
     * 权限控制，判断是否有权限读取该指标。
     * 
     * @param pTarget 指标
     * @param pRequest Servlet请求
     * @return true有权限读取，false无权限读取
     * @throws Exception 处理失败时抛出异常
     */
    public static boolean checkPermission(CountMetric pTarget, HttpServletRequest pRequest) throws Exception {
        // A null metric is never readable.
        if (pTarget == null) {
            return false;
        }

        // countType is split on ".". For example, "kh.list" is checked with
        // checkBillAreaAccess(request, "kh", "list"), while a value with no dot, such as "kh", is
        // allowed without a check.
        String[] lInfo = WebUtil.splitTrimmed(pTarget.countType, ".");
        if (lInfo == null || lInfo.length < 2) {
            return true;
        }

        return PermissionCheck.checkBillAreaAccess(pRequest, lInfo[0], lInfo[1]);
    }
}
