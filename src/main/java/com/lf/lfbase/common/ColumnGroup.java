/*
 * Parses a table header group from a definition row: value 2 becomes the header name, and value 3,
 * split on commas and trimmed, becomes the column list. A row with fewer than four values leaves
 * both fields unset.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 表头/数据列解析定义。
 */
public final class ColumnGroup {

    /**
     * 表头显示名称。
     */
    public String name;

    /**
     * 数据对应的列名数组。
     */
    public String[] columns;

    /**
     * 解析表头列名称/数据列描述。
     * 
     * @param pArr 表头列名称/数据列定义
     */
    public final void parse(String[] pArr) {
        if (pArr.length < 4) {
            return;
        }

        this.name = pArr[2];
        this.columns = WebUtil.splitTrimmed(pArr[3], ",");
    }
}
