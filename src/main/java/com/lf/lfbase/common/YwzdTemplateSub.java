/*
 * Holds one xt_ywzd_template_sub row as split column arrays; YwzdTemplate.load fills it through
 * loadFromRow, which ignores rows shorter than five values and never reads values 0 and 1.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

public final class YwzdTemplateSub {
    public String[] sourceCols;
    public String[] targetCols;
    public String autoKeyword;

    /**
     * 由一行数据填充该值对象：列 2、3 按逗号拆分为数组，列 4 为 autokeyword。
     */
    public final void loadFromRow(String[] row) {
        if (row.length < 5) {
            return;
        }
        this.sourceCols = WebUtil.splitTrimmed(row[2], ",");
        this.targetCols = WebUtil.splitTrimmed(row[3], ",");
        this.autoKeyword = row[4];
    }
}
