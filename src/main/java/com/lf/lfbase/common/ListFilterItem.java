/*
 * Represents one filter item of a list page, matching a row of xt_list_filter_item. loadByListId
 * reads all items of a list in row_index order and maps the thirteen selected columns onto the
 * fields. toSql turns an item back into a delete-then-insert script for the same table, and copy
 * duplicates it field by field. enabled and remark default to "1" and "" and are kept by copy, but
 * neither loadByListId nor toSql reads or writes them.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class ListFilterItem {
    public String id; // id
    public String listId; // list_id
    /**
     * rowIndex is package-private and is set to 1000 when the loaded row_index is blank.
     */
    int rowIndex; // row_index
    public String itemName; // item_name
    public String tableName; // table_name
    public String tableColName; // table_col_name
    public String itemTitle; // item_title
    public String itemDateFormat; // item_date_format
    public String itemOptionId; // item_option_id
    public String itemPopupId; // item_popup_id
    public String itemPopupItemName; // item_popup_item_name
    public String popupValueIndex; // item_popup_value_index
    public String defaultFilter; // default_filter
    public String enabled = "1";
    public String remark = "";

    /**
     * 生成自身的副本。
     * 
     * @return 副本
     */
    public final ListFilterItem copy() {
        ListFilterItem lRet = new ListFilterItem();

        lRet.id = this.id;
        lRet.listId = this.listId;
        lRet.rowIndex = this.rowIndex;
        lRet.itemName = this.itemName;
        lRet.tableName = this.tableName;
        lRet.tableColName = this.tableColName;
        lRet.itemTitle = this.itemTitle;
        lRet.itemDateFormat = this.itemDateFormat;
        lRet.itemOptionId = this.itemOptionId;
        lRet.itemPopupId = this.itemPopupId;
        lRet.itemPopupItemName = this.itemPopupItemName;
        lRet.popupValueIndex = this.popupValueIndex;
        lRet.defaultFilter = this.defaultFilter;
        lRet.enabled = this.enabled;
        lRet.remark = this.remark;

        return lRet;
    }

    /**
     * 生成该单元的删除及新增Sql语句，语句未执行。
     * 
     * @return 新增的Sql语句
     */
    public final String toSql() {
        String lSql = "";
        final String lRet = "\r\n";

        // The delete keyed on id runs before the insert, so applying the script replaces an
        // existing item with the same id.
        lSql += "delete xt_list_filter_item where id = '" + this.id + "'"
                + lRet;
        lSql += "insert into xt_list_filter_item ";
        // The thirteen column names must stay in the same order as the thirteen values appended
        // after "values(".
        lSql += "(id                         ";
        lSql += ",list_id                    ";
        lSql += ", row_index                 ";
        lSql += ",item_name                  ";
        lSql += ",table_name                 ";
        lSql += ",table_col_name             ";
        lSql += ",item_title                 ";
        lSql += ",item_date_format           ";
        lSql += ",item_option_id             ";
        lSql += ",item_popup_id              ";
        lSql += ",item_popup_item_name       ";
        lSql += ",item_popup_value_index    ";
        lSql += ", default_filter     ";
        lSql += ")";
        lSql += "values(";
        lSql += "'" + this.id + "'," + "";
        lSql += "'" + this.listId + "'," + "";
        // rowIndex is written as a quoted string, so 3 becomes '3', and an item loaded with a
        // blank index is written back as '1000'.
        lSql += "'" + Integer.toString(this.rowIndex) + "'," + "";
        lSql += "'" + this.itemName + "'," + "";
        lSql += "'" + this.tableName + "'," + "";
        lSql += "'" + this.tableColName + "'," + "";
        lSql +=
                "'"
                        + WebUtil.escapeSqlQuote(this.itemTitle)
                        + "'," + "";
        lSql += "'" + this.itemDateFormat + "'," + "";
        lSql += "'" + this.itemOptionId + "'," + "";
        lSql += "'" + this.itemPopupId + "'," + "";
        lSql += "'" + this.itemPopupItemName + "'," + "";
        lSql += "'" + this.popupValueIndex + "'," + "";
        lSql +=
                "'"
                        + WebUtil.escapeSqlQuote(this.defaultFilter)
                        + "'" + "";
        lSql += ")";
        lSql += lRet;

        return lSql;
    }

    /**
     * 根据列表ID读取其所有列表过滤项。
     * 
     * @param pListId 列表ID
     * @return 列表过滤项数组
     * @throws Exception 处理失败时抛出异常
     */
    public static ListFilterItem[] loadByListId(String pListId) throws Exception {
        // Sorting by row_index returns the items in display order.
        String lSql =
                "select id,list_id,row_index,item_name,table_name,table_col_name,item_title,"
                        + "item_date_format,item_option_id,item_popup_id,item_popup_item_name,"
                        + "item_popup_value_index,default_filter from xt_list_filter_item "
                        + "where list_id='"
                        + pListId
                        + "' order by row_index";
        String[] lArrRet = SqlQuery.queryRows(lSql);
        // A null result or fewer than 13 values gives an empty array, never null.
        if (lArrRet == null || lArrRet.length < 13) {
            return new ListFilterItem[0];
        }

        // There are 13 values per row. For example, 26 values give two items, built from indexes 0
        // to 12 and 13 to 25, and i/13 selects each slot.
        ListFilterItem[] lRet = new ListFilterItem[lArrRet.length / 13];
        for (int i = 0; i < lArrRet.length; i += 13) {
            lRet[i / 13] = new ListFilterItem();

            lRet[i / 13].id = lArrRet[i + 0]; // id
            lRet[i / 13].listId = lArrRet[i + 1]; // list_id
            // A blank row_index becomes 1000 instead of the 0 that parsing might give.
            if (WebUtil.isBlank(lArrRet[i + 2]) == false) {
                lRet[i / 13].rowIndex = WebUtil.parseIntSafe(lArrRet[i + 2]); // row_index
            } else {
                lRet[i / 13].rowIndex = 1000; // row_index
            }
            lRet[i / 13].itemName = lArrRet[i + 3]; // item_name
            lRet[i / 13].tableName = lArrRet[i + 4]; // table_name
            lRet[i / 13].tableColName = lArrRet[i + 5]; // table_col_name
            lRet[i / 13].itemTitle = lArrRet[i + 6]; // item_title
            lRet[i / 13].itemDateFormat = lArrRet[i + 7]; // item_date_format
            lRet[i / 13].itemOptionId = lArrRet[i + 8]; // item_option_id
            lRet[i / 13].itemPopupId = lArrRet[i + 9]; // item_popup_id
            lRet[i / 13].itemPopupItemName = lArrRet[i + 10]; // item_popup_item_name
            lRet[i / 13].popupValueIndex = lArrRet[i + 11]; // item_popup_value_index
            lRet[i / 13].defaultFilter = lArrRet[i + 12]; // default_filter
        }

        return lRet;
    }
}
