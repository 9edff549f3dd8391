/*
 * Holds one ORDER BY term for a list query: a table, a column and a direction. loadByListId reads
 * a list's default terms in row_index order. The ListModel constructor reads the user's saved
 * choice, and toggleSort creates or updates that saved row as the user clicks columns. joinOrderBy
 * renders a list of terms as the text after ORDER BY, and remove drops a term by table and column.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

final public class ListOrderItem {

    // 表名
    public String tableName     = "";

    // 字段名
    public String columnName    = "";

    // 排序方式 正序 or 倒序
    public String orderType     = "";

    // 排序字段代码
    public String orderColumn   = "";

    // 用户排序记录id
    public String itemId        = "";

    private ListOrderItem(String tableName, String columnName, String orderType) {
        this.tableName    = tableName;
        this.columnName   = columnName;
        this.orderType    = orderType;
    }

    /**
     * queryRows returns the values of all rows in one flat array, so indexes 0 to 2 belong to the
     * first saved row. If its column no longer matches a list item, every field stays empty and a
     * later toggleSort inserts a new row.
     */
    public ListOrderItem(ListModel listModel, String yh_id) throws Exception {
        String sql = "select id,order_col_name,order_type from xt_list_user_order_item "
                   + "  where list_id = '" + WebUtil.escapeSqlQuote(listModel.listId) + "' and yh_id ='" + WebUtil.escapeSqlQuote(yh_id) + "' ";
        String[] fields = SqlQuery.queryRows(sql);
        if (fields.length > 0) {
            String itemId  = fields[0];
            String colName = fields[1];
            ListItem listItem = ListItem.findById(listModel.listItems,colName);

            if (listItem != null) {
                this.itemId      = itemId;
                this.tableName   = listItem.tableName;
                this.columnName  = listItem.columnName;
                this.orderType   = fields[2];
                this.orderColumn = colName;
            }
        }
    }

    public final ListOrderItem copy() {
        ListOrderItem item = new ListOrderItem(tableName, columnName, orderType);
        item.orderColumn = orderColumn;
        item.itemId      = itemId;
        return item;
    }

    /**
     * Removes only the first term whose table and column match ignoring case; direction is not
     * compared, and no match leaves the list unchanged.
     */
    public static void remove(ArrayList<ListOrderItem> list, ListOrderItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).tableName.equalsIgnoreCase(item.tableName) && list.get(i).columnName.equalsIgnoreCase(item.columnName)) {
                list.remove(i);
                return;
            }
        }
    }

    public static ArrayList<ListOrderItem> loadByListId(String listId) throws Exception {
        ArrayList<ListOrderItem> mList = new ArrayList<>();

        // 获取表的默认排序字段信息
        String sql = "select table_name,table_col_name,orderby_type from xt_list_order_item where list_id = '"  + WebUtil.escapeSqlQuote(listId.trim())  + "' order by row_index asc";
        String[] fields = SqlQuery.queryRows(sql);
        // Results arrive flattened at three values per row, so j steps by 3; e.g. two rows give
        // six values read at j = 0 and j = 3. Fewer than three values yield an empty list, and
        // only the table name is trimmed.
        if (fields != null && fields.length >= 3) {
            for (int j = 0; j < fields.length; j += 3) {
                mList.add(new ListOrderItem(fields[ j + 0 ].trim(), fields[ j + 1 ], fields[ j + 2 ]));
            }
        }
        return mList;
    }

    // 按列表字段切换排序项
    public final void toggleSort(String orderColName, String yhId, ListModel listModel) throws Exception {
        if (WebUtil.isBlank(orderColName)) return;
        // No saved row yet: the first click on a known column starts descending and inserts the
        // user's row under a new serial id.
        if (WebUtil.isBlank(itemId)) {
            ListItem listItem = ListItem.findById(listModel.listItems, orderColName);
            if (listItem != null) {
                itemId = WebUtil.generateSerialId();
                tableName   = listItem.tableName;
                columnName  = listItem.columnName;
                orderType   = "desc";
                orderColumn = orderColName;

                String sqlScript;
                sqlScript  = " insert xt_list_user_order_item";
                sqlScript += " ( id,list_id,yh_id,order_col_name,order_type)";
                sqlScript += " values ('" + WebUtil.escapeSqlQuote(itemId) + "','" + WebUtil.escapeSqlQuote(listModel.listId) + "','" + WebUtil.escapeSqlQuote(yhId) + "','" + WebUtil.escapeSqlQuote(orderColName) + "','desc')";
                SqlUpdater.executeUpdate(sqlScript);
            }
        }
        else {
            // Clicking the current column flips direction: asc becomes desc, and any other stored
            // value, including blank, becomes asc.
            if (orderColumn.equalsIgnoreCase(orderColName)) {
                if (orderType.trim().equalsIgnoreCase("asc")) {
                    orderType = "desc";
                }
                else {
                    orderType = "asc";
                }
                String sqlScript = " update xt_list_user_order_item set order_type = '" + WebUtil.escapeSqlQuote(orderType) + "' where id = '" + WebUtil.escapeSqlQuote(itemId) + "' ";
                SqlUpdater.executeUpdate(sqlScript);
            }
            else {
                // Clicking another column restarts at desc on that column and rewrites the
                // existing saved row rather than adding one; an unknown column changes nothing.
                ListItem listItem = ListItem.findById(listModel.listItems, orderColName);
                if (listItem != null) {
                    tableName   = listItem.tableName;   // 列表字段的表字段名
                    columnName  = listItem.columnName;      // 列表字段名
                    orderType   = "desc";
                    orderColumn = orderColName;

                    String sqlScript;
                    sqlScript  = " update xt_list_user_order_item set order_type = '" + orderType +  "'" ;
                    sqlScript += ",order_col_name='" + WebUtil.escapeSqlQuote(orderColName) + "'";
                    sqlScript += " where id = '" + WebUtil.escapeSqlQuote(itemId) + "' ";
                    SqlUpdater.executeUpdate(sqlScript);
                }
            }
        }
    }

    // 生成orderby排序字段
    public static String joinOrderBy(ArrayList<ListOrderItem>  listItems) {
        // Terms are joined with commas in list order; e.g. (t1, name, asc) and (t2, date, desc)
        // give t1.name asc,t2.date desc, and an empty list gives an empty string.
        String orderby = "";
        for (int i = 0; i < listItems.size(); i++) {
            if (i > 0) orderby += ",";
            orderby += listItems.get(i).tableName + "." + listItems.get(i).columnName + " " + listItems.get(i).orderType;
        }
        return orderby;
    }
}
