package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

public final class UserPermissions {
    public String[] idArray;
    public String[] nameArray;
    public String remark;

    /**
     * 由一行数据填充该值对象：列 2、3 按逗号拆分为数组，列 4 为备注。
     */
    public final void loadFromRow(String[] row) {
        if (row.length < 5) {
            return;
        }
        this.idArray = WebUtil.splitTrimmed(row[2], ",");
        this.nameArray = WebUtil.splitTrimmed(row[3], ",");
        this.remark = row[4];
    }
}
