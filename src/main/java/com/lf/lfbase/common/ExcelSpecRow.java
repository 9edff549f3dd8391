/*
 * Holds one special-handling row from Excel data: parse takes a row of at least five cells,
 * ignores the first, trims the second, third and fifth, and splits the fourth on commas; a shorter
 * row leaves every field unchanged.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * Excel 特殊处理行定义类
 */
public final class ExcelSpecRow {

    /** 第二列值 */
    public String firstValue;

    /** 第三列值 */
    public String secondValue;

    /** 第四列按逗号拆分后的数组 */
    public String[] choices;

    /** 第五列值 */
    public String flag;

    // ========== 基础方法 ==========

    /**
     * 解析特殊行定义数据（至少 5 列，否则忽略）
     */
    public final void parse(String[] data) {
        if (data.length < 5) return;
        data[0].trim();
        this.firstValue = data[1].trim();
        this.secondValue = data[2].trim();
        this.choices = WebUtil.splitTrimmed(data[3], ",");
        this.flag = data[4].trim();
    }
}
