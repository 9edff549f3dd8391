/*
 * Holds one pop-up selection mapping for a bill area item. parse fills it from a definition row of
 * five values, toSql writes it back as a delete-then-insert script keyed on id, and copy
 * duplicates it field by field. The five public fields are the only state these methods share, so
 * they must be set before toSql is called.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

public final class BillAreaPopCtrl {

    /**
     * 编号。
     */
    public String id;

    /**
     * 关联的单据区域项目ID。
     */
    public String billAreaItemId;

    /**
     * 弹出选择来源的单据区域类型。
     */
    public String popFromAreaType;

    /**
     * 来源单据区域项目的字段名。
     */
    public String popColNameFromAreaItem;

    /**
     * 弹出选择对应的字段名。
     */
    public String popColName;

    /**
     * 解析弹出控件定义。
     * 
     * @param pArr 定义值数组
     */
    public final void parse(String[] pArr) {
        // A row with fewer than five values leaves every field as it was, which is null on a new
        // object. Values after index 4 are ignored.
        if (pArr.length < 5) {
            return;
        }

        this.id = pArr[0].trim();

        this.billAreaItemId = pArr[1].trim();

        this.popFromAreaType = pArr[2].trim();

        this.popColNameFromAreaItem = pArr[3].trim();

        this.popColName = pArr[4].trim();
    }

    /**
     * 生成弹出控件定义的Sql语句。
     * 
     * @return 存储语句
     */
    public final String toSql() {
        String lSql = "";
        final String lRet = "\r\n";

        // Deleting the row with the same id before inserting means that running the script twice
        // still leaves a single row. The two statements are separated by CRLF.
        lSql += "delete xt_bill_area_item_popctrl where id = '" + WebUtil.escapeSqlQuote(this.id) + "'"
                + lRet;
        lSql += "insert into xt_bill_area_item_popctrl (";
        lSql += "id\t\t\t\t\t";
        lSql += ",bill_area_item_id\t\t\t";
        // Column names differ from the field names. For example, popFromAreaType is written to
        // pop_ctrl__from_area_type and popColNameFromAreaItem to
        // pop_ctrl_tb_col_name_from_area_item.
        lSql += ",pop_ctrl__from_area_type\t\t";
        lSql += ",pop_ctrl_tb_col_name_from_area_item \t";
        lSql += ",pop_ctrl_tb_col_name\t\t\t";
        lSql += ")";
        lSql += "values(";
        lSql += "'" + WebUtil.escapeSqlQuote(this.id) + "',";
        lSql += "'" + WebUtil.escapeSqlQuote(this.billAreaItemId) + "',";
        lSql += "'" + this.popFromAreaType + "',";
        lSql += "'" + this.popColNameFromAreaItem + "',";
        lSql += "'" + this.popColName + "'";
        lSql += ")";
        lSql += lRet;

        return lSql;
    }

    /**
     * 生成副本。
     * 
     * @return 副本
     */
    public final BillAreaPopCtrl copy() {
        // Each field is assigned to the new object, so later reassigning a field on the copy
        // leaves the original unchanged.
        BillAreaPopCtrl lRet = new BillAreaPopCtrl();

        lRet.id = this.id;
        lRet.billAreaItemId = this.billAreaItemId;
        lRet.popFromAreaType = this.popFromAreaType;
        lRet.popColNameFromAreaItem = this.popColNameFromAreaItem;
        lRet.popColName = this.popColName;

        return lRet;
    }
}
