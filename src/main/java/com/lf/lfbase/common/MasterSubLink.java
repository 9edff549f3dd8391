/*
 * Describes how a master table passes field values to a sub table. parse reads a definition row of
 * at least ten values, skipping indexes 0 and 9. It trims the table, label and key names and
 * splits indexes 7 and 8 into mainFields and subFields. The two lists are paired by position, so
 * parse throws when their lengths differ.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 主表向子表传递字段的定义。
 */
public final class MasterSubLink {

    public String mainTable;

    public String subTable;

    public String mainLabel;

    public String subLabel;

    public String mainKey;

    public String subKey;

    public String[] mainFields;

    /**
     * 解析主子表传递定义。
     * 
     * @param pArr 定义值数组
     * @throws Exception 处理失败时抛出异常
     */
    public final void parse(String[] pArr) throws Exception {
        // A row with fewer than ten values returns with the fields unset and no exception.
        if (pArr.length < 10) {
            return;
        }

        this.mainTable = pArr[1].trim();
        this.subTable = pArr[2].trim();
        this.mainLabel = pArr[3].trim();
        this.subLabel = pArr[4].trim();
        this.mainKey = pArr[5].trim();
        this.subKey = pArr[6].trim();
        this.mainFields = WebUtil.splitTrimmed(pArr[7], ",");
        this.subFields = WebUtil.splitTrimmed(pArr[8], ",");

        // 主向子传递的字段长度不等
        if (this.mainFields.length != this.subFields.length) {
            // The message names the main table and label so that the faulty definition can be
            // found.
            throw new Exception("主表向子表传递的字段定义不正确，main_items 和sub_items的长度要相等：" + this.mainTable + this.mainLabel);
        }
    }

    /**
     * 子控件对应的字段。
     */
    public String[] subFields;
}
