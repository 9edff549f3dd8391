/*
 * Holds one row of xt_table_other_relation, which describes which business tables reference a
 * table and how to show them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 表间对象关系：xt_table_other_relation 的一行，说明哪些表引用了本表。
 * 列顺序：id, owner_table, column_name, target_tables, modul_id, title, column_names, option_source_id
 */
public final class TableRelationInfo {

    /** 被引用的表 */
    public String tableName = "";

    /** 引用表中指向本表的字段 */
    public String relationColumn = "";

    /** 引用本表的业务表 */
    public String[] listIds = new String[0];

    /** 详情模块 */
    public String moduleId = "";

    /** 标题 */
    public String title = "";

    /** 本表中要显示的字段 */
    public String[] columnNames = new String[0];

    /** 选项来源 */
    public String optionSourceId = "";

    /**
     * row[0], the id, is not kept. Columns 3 and 6 are comma-separated lists split into trimmed
     * arrays. The row must have at least eight entries.
     */
    public final void load(String[] row) {
        this.tableName = WebUtil.trimOrEmpty(row[1]);
        this.relationColumn = WebUtil.trimOrEmpty(row[2]);
        this.listIds = WebUtil.splitTrimmed(row[3], ",");
        this.moduleId = WebUtil.trimOrEmpty(row[4]);
        this.title = WebUtil.trimOrEmpty(row[5]);
        this.columnNames = WebUtil.splitTrimmed(row[6], ",");
        this.optionSourceId = WebUtil.trimOrEmpty(row[7]);
    }
}
