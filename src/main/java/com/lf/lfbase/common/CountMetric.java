/*
 * Holds one statistic target of an analysis report. fromArray fills it from an eight-column row,
 * copy duplicates it, and buildSaveSql produces a two-statement script that replaces the stored
 * row having the same id.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 描述：   分析报表的统计指标项目定义<p>
 */
public final class CountMetric {
    public String id;
    public String countId;
    public String targetName;
    public String title;
    public String valueType;
    public String countType;
    public String filter;
    /**
     * 用于统计计算的函数，默认为sum
     */
    public String countFunction;

    /**
     * Returns a delete followed by an insert, each ending in CRLF, so saving acts as an upsert
     * keyed by id.
     */
    public String buildSaveSql() {
        String sql = "";
        String newLine = "\r\n";
        // Deleting first keeps a repeated save from leaving two rows with the same id.
        String deleteStatement = "delete xt_count_target where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        sql += deleteStatement + newLine;
        // Every field, including id, is quote-escaped and written as a string literal in the
        // table's column order.
        deleteStatement = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)"
                + "values("
                + "'" + WebUtil.escapeSqlQuote(this.id) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.countId) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.targetName) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.title) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.valueType) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.countType) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.filter) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.countFunction) + "'"
                + ")";
        sql += deleteStatement + newLine;
        return sql;

    }


    /**
     * Field-by-field copy; the Strings are shared, which is harmless because Strings are
     * immutable.
     */
    public CountMetric copy() {
        CountMetric item = new CountMetric();
        item.id = id;
        item.countId = countId;
        item.targetName = targetName;
        item.title = title;
        item.valueType = valueType;
        item.countType = countType;
        item.filter = filter;
        item.countFunction = countFunction;
        return item;
    }

    public void fromArray(String[] arr) {
        // Shorter rows are ignored and leave all fields unchanged.
        if (arr.length < 8) {
            return;
        }
        id = arr[0];
        countId = arr[1];
        targetName = arr[2];
        title = arr[3];
        valueType = arr[4];
        countType = arr[5];
        filter = arr[6];
        countFunction = arr[7];

        // Only fromArray applies this default; an object filled any other way keeps its
        // countFunction as set, and buildSaveSql writes it unchanged.
        if (WebUtil.isBlank(countFunction)) countFunction = "sum";
    }
}
