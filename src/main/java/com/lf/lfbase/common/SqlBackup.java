/*
 * Stores SQL statements in xt_sql_bak under a generated id, so a page can later reload a query and
 * its position or rerun it with another select list. purgeOldBackups deletes rows two or more days
 * old and clears the option caches.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class SqlBackup {
    public static String saveSqlBackup(String sql, String posInfo) throws Exception {
        String id = WebUtil.generateSerialId();
        String sqlEscaped = WebUtil.escapeSqlQuote(sql);
        String sqlScript = " insert into xt_sql_bak ( id,sqlbak,pageStart,jlrq)values ('" + id + "','" + sqlEscaped + "','" + WebUtil.escapeSqlQuote(posInfo) + "','" + WebUtil.today() + "') ";
        SqlUpdater.executeUpdate(sqlScript);
        return id;
    }

    public static String[] loadSqlBackup(String sqlBakId) throws Exception {
        String sqlScript = " select sqlbak ,pageStart from xt_sql_bak where id = '" + WebUtil.escapeSqlQuote(sqlBakId) + "' ";
        return SqlQuery.queryRows(sqlScript);
    }

    // fieldList 字段之间已","分隔
    public static String[] queryBackupColumns(String sqlBakId, String fieldList) throws Exception {
        String sqlScript = " select sqlbak  from xt_sql_bak where id = '" + WebUtil.escapeSqlQuote(sqlBakId) + "' ";
        String[] fields = SqlQuery.queryRows(sqlScript);
        if (fields != null && fields.length >= 1) {
            String rawSql = fields[ 0 ];
            // from and order are located in a lower-cased copy but sliced from the original,
            // keeping its case; e.g. SELECT a FROM t WHERE x=1 ORDER BY a with fieldList count(*)
            // runs select count(*) FROM t WHERE x=1.
            String sql = rawSql.toLowerCase();
            int fromIndex = sql.indexOf("from");
            int orderIndex = sql.indexOf("order");
            if (orderIndex < 0) orderIndex = sql.length();
            String script = "select " + fieldList + " " + rawSql.substring(fromIndex, orderIndex);
            return SqlQuery.queryRows(script);
        }
        // An unknown id yields an empty array rather than null.
        return new String[0];
    }

    // 删除2天前保存的数据并重置缓存
    public static void purgeOldBackups() throws Exception {
        String script = " delete xt_sql_bak where datediff(day,jlrq,getdate())>=2 ";
        SqlUpdater.executeUpdate(script);
        DailyMaintenance.pendingPath = WebUtil.generateSerialId();
        OptionService.optionCache.clear();
        OptionService.filteredCache.clear();
    }
}
