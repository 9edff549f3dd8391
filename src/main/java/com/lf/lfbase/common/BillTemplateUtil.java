/*
 * Maintains per-table form metadata from HTTP request parameters: the stored bill templates, the
 * column definitions in xt_tables_define, and the option lists that back drop-down columns. Each
 * method that takes a request first resolves the request's id to a table_name through xt_tables
 * and throws when none is found. Write paths build one CRLF-separated batch of SQL statements, run
 * it with a single SqlUpdater.executeUpdate call, and then clear ObjectCache or the TableMetaUtil
 * cache so later reads see the change. The edit HTML builder names its inputs with the same
 * prefix-plus-column-name scheme that saveColumnDefines reads back, so the form and the save have
 * to change together.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;
import javax.servlet.http.HttpServletRequest;

/**
 * 表样式设计工具类 - 用于更新和生成单据模板相关的数据
 */
public final class BillTemplateUtil {

    /**
     * 更新打印单据模板；指定 update_other_template 时更新所有单据模板（添加、详情、打印、修改）
     */
    public static void updateAllBillTemplates(HttpServletRequest request) throws Exception {
        // The id is the xt_tables key; it is used only to find the physical table name, which then
        // prefixes every bill id below.
        String id = request.getParameter("id");
        String tableTemplate = request.getParameter("template");
        
        // Any non-blank value, as judged by WebUtil.isBlank, widens the change from the print
        // template alone to all four templates of the table.
        String updateOther = request.getParameter("update_other_template");
        
        String tableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        // queryRows returns the result values as one array; with a single selected column, element
        // 0 is the first row's table_name.
        String[] listTables = SqlQuery.queryRows(tableSql);
        String TableName = "";
        if (listTables != null && listTables.length > 0) {
            TableName = listTables[0];
        }
        
        // Both no row and a blank table_name stop here, before any SQL is built, so an unknown id
        // changes nothing.
        if (WebUtil.isBlank(TableName)) {
            throw new Exception("表样式不存在！");
        }
        
        String updateSql = "";
        // Statements are concatenated into one string separated by CRLF, so the whole batch goes
        // to the database in a single executeUpdate call.
        String lineSeparator = "\r\n";
        
        // Bill ids are the table name plus a fixed suffix: for table_name "orders" this branch
        // touches only "orders_printBill", while the other branch touches orders_addBill,
        // orders_detailBill, orders_printBill and orders_updateBill.
        if (WebUtil.isBlank(updateOther)) {
            // 仅更新打印模板
            updateSql += "update xt_bills set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) + 
                         "' where id ='" + TableName + "_printBill' " + lineSeparator;
            
            // The update must come first, because the copy into xt_bills_after_adjust reads
            // xt_bills and so picks up the new template; the delete before the insert keeps a
            // repeated save from leaving two adjusted rows for the same id.
            updateSql += " delete xt_bills_after_adjust where  id ='" + TableName + "_printBill' " + lineSeparator;
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id ='" + TableName + "_printBill' " + lineSeparator;
        } else {
            // 更新所有四种模板
            updateSql += "update xt_bills  set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                         "' where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                         TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
            
            // Same delete-then-copy pair as the single case, widened to the four ids so that the
            // adjusted copies stay in step with xt_bills.
            updateSql += " delete xt_bills_after_adjust where id  in ('" + TableName + "_addBill','" + 
                         TableName + "_detailBill','" + TableName + "_printBill','" + TableName + "_updateBill') " + 
                         lineSeparator;
            
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                         TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
        }
        
        // All statements run in one call; if it throws, the cache clear below is skipped and the
        // exception reaches the caller.
        SqlUpdater.executeUpdate(updateSql);
        
        // 刷新缓存
        ObjectCache.clear();
    }

    /**
     * 更新详情单据模板
     */
    public static void updateDetailBillTemplate(HttpServletRequest request) throws Exception {
        // Same flow as updateAllBillTemplates, except that the default single-template target is
        // the _detailBill row rather than _printBill.
        String id = request.getParameter("id");
        String tableTemplate = request.getParameter("template");
        
        String updateOther = request.getParameter("update_other_template");
        
        String tableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTables = SqlQuery.queryRows(tableSql);
        String TableName = "";
        if (listTables != null && listTables.length > 0) {
            TableName = listTables[0];
        }
        
        if (WebUtil.isBlank(TableName)) {
            throw new Exception("表样式不存在！");
        }
        
        // Assigned, not appended, in both branches, so it always holds the full batch before
        // executeUpdate.
        String updateSql = null;
        String lineSeparator = "\r\n";
        
        if (WebUtil.isBlank(updateOther)) {
            // 仅更新详情模板
            updateSql = "update xt_bills set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id ='" + TableName + "_detailBill' " + lineSeparator;
            
            // Delete then re-insert by copy keeps exactly one adjusted row for the detail bill id,
            // carrying the template just written above.
            updateSql += " delete xt_bills_after_adjust where id ='" + TableName + "_detailBill' " + lineSeparator;
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id ='" + TableName + "_detailBill' " + lineSeparator;
        } else {
            // 更新所有四种模板
            updateSql = "update xt_bills  set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                        TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
            
            updateSql += " delete xt_bills_after_adjust where id  in ('" + TableName + "_addBill','" + 
                         TableName + "_detailBill','" + TableName + "_printBill','" + TableName + "_updateBill') " + 
                         lineSeparator;
            
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                         TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
        }
        
        // Runs the three statements as one batch; the cache clear that follows drops stale
        // template entries.
        SqlUpdater.executeUpdate(updateSql);
        
        // 刷新缓存
        ObjectCache.clear();
    }

    /**
     * 更新修改单据模板
     */
    public static void updateUpdateBillTemplate(HttpServletRequest request) throws Exception {
        // Mirrors the detail variant with _updateBill as the single target id.
        String id = request.getParameter("id");
        String tableTemplate = request.getParameter("template");
        
        String updateOther = request.getParameter("update_other_template");
        
        String tableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTables = SqlQuery.queryRows(tableSql);
        String TableName = "";
        if (listTables != null && listTables.length > 0) {
            TableName = listTables[0];
        }
        
        if (WebUtil.isBlank(TableName)) {
            throw new Exception("表样式不存在！");
        }
        
        String updateSql = null;
        // Padded with spaces on both sides; CRLF alone already separates SQL tokens, so the
        // padding does not change how the batch is parsed.
        String lineSeparator = " \r\n ";
        
        if (WebUtil.isBlank(updateOther)) {
            // 仅更新修改模板
            updateSql = "update xt_bills set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id ='" + TableName + "_updateBill'" + lineSeparator;
            
            // Replaces only the adjusted copy of the update bill; the other three bill ids keep
            // their existing templates in both tables.
            updateSql += " delete xt_bills_after_adjust where id ='" + TableName + "_updateBill' " + lineSeparator;
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id ='" + TableName + "_updateBill' " + lineSeparator;
        } else {
            // 更新所有四种模板
            updateSql = "update xt_bills  set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                        TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
            
            updateSql += " delete xt_bills_after_adjust where id  in ('" + TableName + "_addBill','" + 
                         TableName + "_detailBill','" + TableName + "_printBill','" + TableName + "_updateBill') " + 
                         lineSeparator;
            
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                         TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
        }
        
        // The three statements are executed together, then ObjectCache is cleared so the new
        // update-bill template is read fresh.
        SqlUpdater.executeUpdate(updateSql);
        
        // 刷新缓存
        ObjectCache.clear();
    }

    /**
     * 更新添加单据模板
     */
    public static void updateAddBillTemplate(HttpServletRequest request) throws Exception {
        // Mirrors the other single-template updaters with _addBill as the target id.
        String id = request.getParameter("id");
        String tableTemplate = request.getParameter("template");
        
        String updateOther = request.getParameter("update_other_template");
        
        String tableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTables = SqlQuery.queryRows(tableSql);
        String TableName = "";
        if (listTables != null && listTables.length > 0) {
            TableName = listTables[0];
        }
        
        if (WebUtil.isBlank(TableName)) {
            throw new Exception("表样式不存在！");
        }
        
        String lineSeparator = " \r\n ";
        String updateSql = null;
        
        // A blank update_other_template limits the change to the add bill; any other value writes
        // the same template text into all four bills of the table.
        if (WebUtil.isBlank(updateOther)) {
            // 仅更新添加模板
            updateSql = "update xt_bills set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id ='" + TableName + "_addBill'" + lineSeparator;
            
            // Same delete-then-copy step, keyed on the add bill id, so the adjusted copy matches
            // the template just updated.
            updateSql += " delete xt_bills_after_adjust where id ='" + TableName + "_addBill' " + lineSeparator;
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id ='" + TableName + "_addBill' " + lineSeparator;
        } else {
            // 更新所有四种模板
            updateSql = "update xt_bills  set bill_template='" + WebUtil.escapeSqlQuote(tableTemplate) +
                        "' where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                        TableName + "_printBill','" + TableName + "_updateBill')" + lineSeparator;
            
            updateSql += " delete xt_bills_after_adjust where id  in ('" + TableName + "_addBill','" + 
                         TableName + "_detailBill','" + TableName + "_printBill','" + TableName + "_updateBill') " + 
                         lineSeparator;
            
            updateSql += " insert xt_bills_after_adjust (id,bill_template) select id, bill_template from xt_bills  " +
                         "where id in ('" + TableName + "_addBill','" + TableName + "_detailBill','" + 
                         TableName + "_printBill','" + TableName + "_updateBill') " + lineSeparator;
        }
        
        // Executes the batch in one call before the cache is cleared.
        SqlUpdater.executeUpdate(updateSql);
        
        // 刷新缓存
        ObjectCache.clear();
    }

    /**
     * 保存列定义信息
     */
    public static void saveColumnDefines(HttpServletRequest request) throws Exception {
        // Reads the form produced by buildColumnEditHtml, where each field arrives as a parameter
        // named by a prefix plus the column name, e.g. display_name_price for column price.
        String id = request.getParameter("id");
        
        String listTableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTable = SqlQuery.queryRows(listTableSql);
        String tableName = "";
        if (listTable != null && listTable.length > 0) {
            tableName = listTable[0];
        }
        
        if (WebUtil.isBlank(tableName)) {
            throw new Exception("系统发生错误，请系统管理员重新启用系统!");
        }
        
        // Loads the current definitions first, so fields whose parameter is blank (name, order,
        // type, decimals, item type) keep their stored value instead of being blanked.
        TableDefinition tdi = TableMetaUtil.getTableInfo(tableName);
        String updateSql = "";
        String lineSeparator = "\r\n";
        
        // Holds the display names accepted so far in this request, compared without regard to
        // case, to detect duplicates.
        LowerCaseMap listDisplayNames = new LowerCaseMap();
        
        for (int i = 0; i < tdi.fields.size(); i++) {
            TableDefine tableDefine = (TableDefine) tdi.fields.get(i);
            // Primary-key columns are left out entirely: no parameters are read and no update
            // statement is built for them.
            if (tableDefine.isPrimary.equalsIgnoreCase("1")) {
                continue;
            }
            
            String displayName = "";
            // A blank or missing display name keeps the stored one, which still takes part in the
            // duplicate check below.
            if (!WebUtil.isBlank(displayName = request.getParameter("display_name_" + tableDefine.columnName))) {
                tableDefine.displayName = displayName;
            }
            
            // 检查名称重复
            if (!WebUtil.isBlank((String) listDisplayNames.getIgnoreCase(tableDefine.displayName))) {
                // Throwing here happens before executeUpdate, so a single duplicate, e.g. "Price"
                // and "price", aborts the whole save with nothing written.
                throw new Exception("列名称[" + tableDefine.displayName + "]重复了，请重新命名!");
            }
            listDisplayNames.putIgnoreCase(tableDefine.displayName, tableDefine.displayName);
            
            // 序号
            String rowIndex = "";
            if (!WebUtil.isBlank(rowIndex = request.getParameter("row_index_" + tableDefine.columnName))) {
                // The posted order is passed through parseIntSafe and stored as its string form,
                // so row_index holds whatever that parser returns.
                tableDefine.rowIndex = String.valueOf(WebUtil.parseIntSafe(rowIndex));
            }
            
            // 列数据类型
            String colume_type = "";
            if (!WebUtil.isBlank(colume_type = request.getParameter("colume_type_" + tableDefine.columnName))) {
                // Columns fed by a number source or an option source are pinned to type "1"
                // whatever the form sent; the type is set before the item type because that step
                // reads it.
                if (WebUtil.isBlank(tableDefine.itemNoSourceId) && WebUtil.isBlank(tableDefine.itemOptionSourceId)) {
                    tableDefine.columnType = colume_type;
                } else {
                    tableDefine.columnType = "1"; // 文本类型
                }
            }
            
            // decimalNum
            String decimal_num = "";
            if (!WebUtil.isBlank(decimal_num = request.getParameter("decimal_num_" + tableDefine.columnName))) {
                tableDefine.decimalNum = WebUtil.parseIntSafe(decimal_num);
            }
            
            // bdxmlx
            String bdxmlx = "";
            if (!WebUtil.isBlank(bdxmlx = request.getParameter("bdxmlx_" + tableDefine.columnName))) {
                // Item type is derived from the column type: type "3" always becomes "130";
                // otherwise an option-source column is held to "030" or "031" and falls back to
                // "030", e.g. a posted "020" on an option column is saved as "030".
                if (tableDefine.columnType.equalsIgnoreCase("3")) {
                    tableDefine.bdxmlx = "130";
                } else if (!WebUtil.isBlank(tableDefine.itemOptionSourceId) && 
                          !bdxmlx.equalsIgnoreCase("030") && !bdxmlx.equalsIgnoreCase("031")) {
                    tableDefine.bdxmlx = "030";
                } else {
                    tableDefine.bdxmlx = bdxmlx;
                }
            }
            
            // 是否合计
            String is_required_sum = "";
            // Browsers post a checkbox only when it is ticked, so absence means "0" and any
            // non-blank value means "1"; unlike the fields above, these flags never keep their
            // stored value.
            if (WebUtil.isBlank(is_required_sum = request.getParameter("is_required_sum_" + tableDefine.columnName))) {
                tableDefine.isRequiredSum = "0";
            } else {
                tableDefine.isRequiredSum = "1";
            }
            
            // 是否必须
            String is_required = "";
            if (WebUtil.isBlank(is_required = request.getParameter("is_required_" + tableDefine.columnName))) {
                tableDefine.isRequired = "0";
            } else {
                tableDefine.isRequired = "1";
            }
            
            // 是否隐藏
            String is_hidden = "";
            // Same presence test for the hidden flag, so an unticked box on the form clears a
            // stored "1".
            if (WebUtil.isBlank(is_hidden = request.getParameter("is_hidden_" + tableDefine.columnName))) {
                tableDefine.isHidden = "0";
            } else {
                tableDefine.isHidden = "1";
            }
            
            // 系统默认定义
            tableDefine.xtDefaultDefine = request.getParameter("xtdefaultdefine_" + tableDefine.columnName);
            
            // 常量默认定义
            tableDefine.finalDefine = request.getParameter("finaldefine_" + tableDefine.columnName);
            
            // 构建更新SQL
            updateSql += "update xt_tables_define set display_name    ='" + WebUtil.escapeSqlQuote(tableDefine.displayName) + "', ";
            // One update statement per non-primary column, matched on table_name and colume_name,
            // all appended to the same batch.
            updateSql += " row_index='" + WebUtil.escapeSqlQuote(tableDefine.rowIndex) + "', ";
            updateSql += "colume_type     ='" + WebUtil.escapeSqlQuote(tableDefine.columnType) + "',";
            // decimalNum comes from the parsed integer and the three flags are limited to "0" or
            // "1", so these values are written without quote escaping.
            updateSql += " decimal_num     ='" + tableDefine.decimalNum + "',";
            updateSql += " bdxmlx\t  ='" + WebUtil.escapeSqlQuote(tableDefine.bdxmlx) + "',";
            updateSql += " is_required_sum ='" + tableDefine.isRequiredSum + "', ";
            updateSql += "is_required     ='" + tableDefine.isRequired + "', ";
            updateSql += "is_hidden       ='" + tableDefine.isHidden + "' ,";
            updateSql += "xtdefaultdefine ='" + WebUtil.escapeSqlQuote(tableDefine.xtDefaultDefine) + "', ";
            updateSql += "finaldefine     ='" + WebUtil.escapeSqlQuote(tableDefine.finalDefine) + "' " +
                         "where table_name = '" + tdi.tableName + "' and colume_name = '" + 
                         tableDefine.columnName + "' " + lineSeparator;
        }
        
        // When every column is a primary key the loop adds nothing and the batch holds only line
        // breaks.
        updateSql += lineSeparator;
        
        // Runs all column updates in one call, then clears the TableMetaUtil cache so the next
        // getTableInfo reflects the saved definitions.
        SqlUpdater.executeUpdate(updateSql);
        
        // 清除缓存
        TableMetaUtil.clearCache();
    }

    /**
     * 构建列信息HTML表格
     */
    public static String buildColumnListHtml(HttpServletRequest request) throws Exception {
        // Produces a read-only table of the column definitions; the edit form below has the same
        // layout with inputs in place of plain text.
        String id = request.getParameter("id");
        
        String listTableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTable = SqlQuery.queryRows(listTableSql);
        String tableName = "";
        if (listTable != null && listTable.length > 0) {
            tableName = listTable[0];
        }
        
        if (WebUtil.isBlank(tableName)) {
            throw new Exception("系统发生错误，请系统管理员重新启用系统!");
        }
        
        String lineSeparator = "\r\n";
        String tableHtml = "<table class=\"list_result_table\"  border=\"0\"  width=\"90%\"  >" + lineSeparator;
        
        // 查询表定义信息
        String listDefine = "select colume_name, display_name,row_index,colume_type,decimal_num,bdxmlx,is_required_sum," +
                           "is_required,is_hidden,xtdefaultdefine,finaldefine from xt_tables_define where table_name = '" + 
                           tableName + "' order by row_index";
        // The indexing below relies on queryRows returning the 11 selected columns row after row,
        // so value k of row i sits at i * 11 + k: 0 name, 1 display name, 2 order, 3 type, 4
        // decimals, 5 item type, 6 sum flag, 7 required flag, 8 hidden flag, 9 system default, 10
        // constant default.
        String[] listDefineResult = SqlQuery.queryRows(listDefine);
        
        // 查询实际列信息
        String listSql = "select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '" + 
                        tableName + "'";
        // syscolumns joined to sysobjects are SQL Server catalog views; this lists the columns
        // that physically exist in the named table.
        String[] columns = SqlQuery.queryRows(listSql);
        LowerCaseMap listColumn = new LowerCaseMap();
        for (int i = 0; i < columns.length; i++) {
            listColumn.putIgnoreCase(columns[i], columns[i]);
        }
        
        // Integer division drops an incomplete trailing row; e.g. 23 values give 2 rows.
        for (int i = 0; i < listDefineResult.length / 11; i++) {
            // A header row is emitted before rows 0, 10, 20 and so on, so each block of ten rows
            // has its own titles.
            if (i % 10 == 0) {
                tableHtml += "<tr class='list_result_title_tr'>" + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='10%'> 列名称  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 序号  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='8%'> 列数据类型  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 小数的位数  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='8%'> 表单项目类型  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='10%'> 项目名称  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 需要合计  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 必须输入   </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 隐藏  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='9%'> 系统默认定义  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='9%'> 常量默认定义  </td> " + lineSeparator;
                tableHtml += "</tr>" + lineSeparator;
            }
            
            tableHtml += "\t\t\t<tr >" + lineSeparator;
            // Display names and constant defaults go through escapeHtml, while order, decimals and
            // flags are written as read.
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        escapeHtml(listDefineResult[i * 11 + 1]) + "</td>  \t" + lineSeparator;
            tableHtml += "<td  class='" + "list_result_td01" + "'" + "  align=left> " + 
                        listDefineResult[i * 11 + 2] + "\t</td>  \t" + lineSeparator;
            // Passing true makes buildColumnTypeSelect return only the type label, e.g. "3"
            // renders as 日期, with no select element.
            tableHtml += "  <td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        buildColumnTypeSelect(listDefineResult[i * 11 + 3], true, "colume_type_" + listDefineResult[i * 11]) + 
                        " </td>" + lineSeparator;
            tableHtml += "<td  class='" + "list_result_td01" + "'" + "  align=left> " + 
                        listDefineResult[i * 11 + 4] + "\t</td>  \t" + lineSeparator;
            tableHtml += "  <td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        getBdxmlxLabel(listDefineResult[i * 11 + 5]) + " </td>" + lineSeparator;
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        escapeHtml(listDefineResult[i * 11 + 1]) + "</td>  \t" + lineSeparator;
            
            // A flag renders as 是 only for "1", compared ignoring case; any other value renders as
            // 否.
            String isRequiredSumText = listDefineResult[i * 11 + 6].equalsIgnoreCase("1") ? " 是 " : " 否 ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td01'" + " >" + 
                        isRequiredSumText + "&nbsp;</td>" + lineSeparator;
            
            String isRequiredText = listDefineResult[i * 11 + 7].equalsIgnoreCase("1") ? " 是 " : " 否 ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td00'" + " >" + 
                        isRequiredText + "&nbsp;</td>" + lineSeparator;
            
            String isHiddenText = listDefineResult[i * 11 + 8].equalsIgnoreCase("1") ? " 是 " : " 否 ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td00'" + " >" + 
                        isHiddenText + "&nbsp;</td>" + lineSeparator;
            
            // The system-default code is shown through OptionService.translateCodes with option
            // group "014", the same group the edit form's drop-down is filled from.
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td01'" + " >" + 
                        OptionService.translateCodes("014", listDefineResult[i * 11 + 9]) + "&nbsp;</td>" + lineSeparator;
            
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        escapeHtml(listDefineResult[i * 11 + 10]) + "\t</td>  \t" + lineSeparator;
        }
        
        tableHtml += "</table>";
        return tableHtml;
    }

    /**
     * 构建列编辑HTML表格
     */
    public static String buildColumnEditHtml(HttpServletRequest request) throws Exception {
        // Produces the form that saveColumnDefines consumes; each input name is a prefix plus the
        // column name, and changing either side alone breaks the save.
        String id = request.getParameter("id");
        
        String listTableSql = "select table_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTable = SqlQuery.queryRows(listTableSql);
        String tableName = "";
        if (listTable != null && listTable.length > 0) {
            tableName = listTable[0];
        }
        
        if (WebUtil.isBlank(tableName)) {
            throw new Exception("系统发生错误，请系统管理员重新启用系统!");
        }
        
        String lineSeparator = "\r\n";
        String tableHtml = "<table class=\"list_result_table\"  border=\"0\"  width=\"90%\"  >" + lineSeparator;
        
        // 查询表定义信息
        String listDefine = "select colume_name, display_name,row_index,colume_type,decimal_num,bdxmlx,is_required_sum," +
                           "is_required,is_hidden,xtdefaultdefine,finaldefine from xt_tables_define where table_name = '" + 
                           tableName + "' order by row_index";
        String[] listDefineResult = SqlQuery.queryRows(listDefine);
        
        // 查询实际列信息
        String listSql = "select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '" + 
                        tableName + "'";
        String[] columns = SqlQuery.queryRows(listSql);
        LowerCaseMap listColumn = new LowerCaseMap();
        for (int i = 0; i < columns.length; i++) {
            listColumn.putIgnoreCase(columns[i], columns[i]);
        }
        
        for (int i = 0; i < listDefineResult.length / 11; i++) {
            // inized marks columns that already exist in the physical table; for them the type is
            // shown as text, no colume_type_ parameter is posted, and saveColumnDefines keeps the
            // stored type.
            boolean inized = false;
            
            // 数据库中已存在的列不允许修改数据类型
            if (!WebUtil.isBlank((String) listColumn.getIgnoreCase(listDefineResult[i * 11]))) {
                inized = true;
            }
            
            if (i % 10 == 0) {
                tableHtml += "<tr class='list_result_title_tr'>" + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='10%'> 列名称  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 序号  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='8%'> 列数据类型  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 小数的位数  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='8%'> 表单项目类型  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='10%'> 项目名称  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 需要合计  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 必须输入   </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='5%'> 隐藏  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='9%'> 系统默认定义  </td> " + lineSeparator;
                tableHtml += "          <td  align='center' nowrap  width='9%'> 常量默认定义  </td> " + lineSeparator;
                tableHtml += "</tr>" + lineSeparator;
            }
            
            tableHtml += "\t\t\t<tr >" + lineSeparator;
            // The display name is the only input marked required here, and its value is
            // HTML-escaped so that a quote in a name cannot close the value attribute early.
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        " <input onFocus=\"this.select()\" name=\"display_name_" + listDefineResult[i * 11] + "\"  type=\"text\" " + 
                        " regName =\"项目名称\"  reg = \"_r_\" class=\"input_required\" value=\"" + 
                        escapeHtml(listDefineResult[i * 11 + 1]) + "\"  size=20 >" + "\t<span style=\"color:red;\">&nbsp;*</span></td>  \t" + 
                        lineSeparator;
            
            tableHtml += "<td  class='" + "list_result_td01" + "'" + "  align=left> " + 
                        " <input onFocus=\"this.select()\" name=\"row_index_" + listDefineResult[i * 11] + "\"  type=\"text\" " + 
                        " regName =\"序号\"  reg = \"_int_\"  value=\"" + listDefineResult[i * 11 + 2] + "\"  size=6 >" + 
                        "\t</td>  \t" + lineSeparator;
            
            tableHtml += "  <td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        buildColumnTypeSelect(listDefineResult[i * 11 + 3], inized, "colume_type_" + listDefineResult[i * 11]) + 
                        " </td>" + lineSeparator;
            
            tableHtml += "<td  class='" + "list_result_td01" + "'" + "  align=left> " + 
                        " <input onFocus=\"this.select()\" name=\"decimal_num_" + listDefineResult[i * 11] + "\"  type=\"text\" " + 
                        " regName =\"小数的位数\"  reg = \"_int_\"  value=\"" + listDefineResult[i * 11 + 4] + 
                        "\" size=6 >" + "\t</td>  \t" + lineSeparator;
            
            // buildItemTypeSelect returns plain text for unknown item types, so those columns post
            // no bdxmlx_ parameter and keep their stored item type on save.
            tableHtml += "  <td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        buildItemTypeSelect(listDefineResult[i * 11 + 5], "bdxmlx_" + listDefineResult[i * 11]) + " </td>" + 
                        lineSeparator;
            
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        escapeHtml(listDefineResult[i * 11 + 1]) + "</td>  \t" + lineSeparator;
            
            // Checkboxes carry value "1" and are checked only when the stored flag is "1";
            // unticking one posts no parameter, which saveColumnDefines stores as "0".
            String isRequiredSumChecked = listDefineResult[i * 11 + 6].equalsIgnoreCase("1") ? " checked " : " ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td01'" + " >" + 
                        "<input name=\"is_required_sum_" + listDefineResult[i * 11] + "\" type=\"checkbox\" " + 
                        "id=\"ccc\" value=\"1\" " + isRequiredSumChecked + " > " + "&nbsp;</td>" + lineSeparator;
            
            String isRequiredChecked = listDefineResult[i * 11 + 7].equalsIgnoreCase("1") ? " checked " : " ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td00'" + " >" + 
                        "<input name=\"is_required_" + listDefineResult[i * 11] + "\" type=\"checkbox\" " + 
                        "id=\"ccc\" value=\"1\" " + isRequiredChecked + " > " + "&nbsp;</td>" + lineSeparator;
            
            String isHiddenChecked = listDefineResult[i * 11 + 8].equalsIgnoreCase("1") ? " checked " : " ";
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td00'" + " >" + 
                        "<input name=\"is_hidden_" + listDefineResult[i * 11] + "\" type=\"checkbox\" " + 
                        "id=\"ccc\" value=\"1\" " + isHiddenChecked + " > " + "&nbsp;</td>" + lineSeparator;
            
            tableHtml += "\t\t\t\t<td  nowrap  class='list_result_td01'" + " >" + 
                        "<select name=\"xtdefaultdefine_" + listDefineResult[i * 11] + "\">";
            
            // Fills the system-default select from option group "014", passing the stored code
            // from row value 9.
            String optionContent = OptionService.buildSelectHtml("", "014", null, 
                    listDefineResult[i * 11 + 9], "0", "0");
            tableHtml += optionContent + "</select>" + "&nbsp;</td>" + lineSeparator;
            
            // The constant default round-trips through a text input; escaping keeps quotes and
            // angle brackets in it from breaking the markup.
            tableHtml += "<td  class='" + "list_result_td00" + "'" + "  align=left> " + 
                        " <input onFocus=\"this.select()\" name=\"finaldefine_" + listDefineResult[i * 11] + "\"  type=\"text\" " + 
                        " regName =\"常量默认定义\"    value=\"" + escapeHtml(listDefineResult[i * 11 + 10]) + "\" >" + 
                        "\t</td>  \t" + lineSeparator;
        }
        
        tableHtml += "</table>";
        return tableHtml;
    }

    /**
     * HTML 字符转义
     */
    private static String escapeHtml(String s) {
        // Null is returned as null rather than causing an exception.
        if (s == null) {
            return s;
        }
        // The ampersand is replaced first; doing it later would escape the entities made by the
        // other replacements a second time, turning < into &amp;lt;. Example: a<"b" becomes
        // a&lt;&quot;b&quot;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 获取表单项目标签
     */
    private static String getBdxmlxLabel(String value) {
        // A blank item type is treated as "020", so it shows the 录入框 label rather than the 系统字段
        // fallback.
        if (WebUtil.isBlank(value)) {
            value = "020";
        }
        
        String bdxmlxList = "020,录入框,080,文件上传,130,日期,140,图文混排,030,单选下拉框,031,多选下拉框";
        // The list alternates code and label, so pair i is at 2 * i and 2 * i + 1; six pairs give
        // 12 elements.
        String[] bdxmlx = WebUtil.splitTrimmed(bdxmlxList, ",");
        
        // Any code not in the list, e.g. "999", keeps this label.
        String name = "系统字段";
        for (int i = 0; i < bdxmlx.length / 2; i++) {
            if (bdxmlx[2 * i].equalsIgnoreCase(value)) {
                name = bdxmlx[2 * i + 1];
                break;
            }
        }
        
        return name;
    }

    /**
     * 构建项目类型选择框
     */
    private static String buildItemTypeSelect(String value, String name) {
        // Blank is treated as "020" here too, so an unset item type still gets an editable select.
        if (WebUtil.isBlank(value)) {
            value = "020";
        }
        
        String bdxmlxList = "020,录入框,080,文件上传,130,日期,140,图文混排,030,单选下拉框,031,多选下拉框";
        String[] bdxmlx = WebUtil.splitTrimmed(bdxmlxList, ",");
        
        boolean isFind = false;
        for (int i = 0; i < bdxmlx.length / 2; i++) {
            if (bdxmlx[2 * i].equalsIgnoreCase(value)) {
                isFind = true;
                break;
            }
        }
        
        // 如果是系统字段
        if (!isFind) {
            // Unknown codes get plain text instead of a select, which leaves that field out of the
            // posted form.
            return "系统字段";
        }
        
        String tableHtml = " <select name=\"" + name + "\" regName =\"表单项目类型\" " + 
                          " reg = \"_rs_\" class=\"select_required\" > ";
        
        // Every listed code becomes an option, and the one equal to value, ignoring case, is
        // marked selected.
        for (int i = 0; i < bdxmlx.length / 2; i++) {
            tableHtml += "\t<option value=\"" + bdxmlx[i * 2] + "\" ";
            if (value.equalsIgnoreCase(bdxmlx[i * 2])) {
                tableHtml += "selected";
            }
            tableHtml += ">" + bdxmlx[i * 2 + 1] + "</option>";
        }
        tableHtml += "</select>";
        
        return tableHtml;
    }

    /**
     * 构建列数据类型选择框
     */
    private static String buildColumnTypeSelect(String value, boolean isInited, String name) {
        // Codes and labels alternate in pairs, as in the item-type list.
        String columnTypeList = "1,文本,2,实数,3,日期,4,大文本,6,整数";
        String[] columnType = WebUtil.splitTrimmed(columnTypeList, ",");
        
        String name_ = "";
        // For existing columns only the label is returned; the loop has no break, but the codes
        // are distinct, and an unmatched code yields an empty string.
        if (isInited) {
            for (int i = 0; i < columnType.length / 2; i++) {
                if (columnType[i * 2].equalsIgnoreCase(value)) {
                    name_ = columnType[i * 2 + 1];
                }
            }
            return name_;
        }
        
        String tableHtml = " <select name=\"" + name + "\" regName =\"列数据类型\" " + 
                          " reg = \"_rs_\" class=\"select_required\" > ";
        
        // Otherwise an editable select is built with the stored code pre-selected, e.g. "6"
        // selects 整数.
        for (int i = 0; i < columnType.length / 2; i++) {
            tableHtml += "\t<option value=\"" + columnType[i * 2] + "\" ";
            if (value.equalsIgnoreCase(columnType[i * 2])) {
                tableHtml += "selected";
            }
            tableHtml += ">" + columnType[i * 2 + 1] + "</option>";
        }
        tableHtml += "</select>";
        
        return tableHtml;
    }

    /**
     * 生成唯一的列名
     */
    private static String generateUniqueColumnName(String tableName, String columnName) throws Exception {
        // 查询已存在的列名
        String listSql = "select colume_name from xt_tables_define where table_name = '" + tableName + "'";
        // Collects every column name already defined for the table, keyed without regard to case.
        String[] listResult = SqlQuery.queryRows(listSql);
        
        LowerCaseMap map = new LowerCaseMap();
        for (int i = 0; i < listResult.length; i++) {
            map.putIgnoreCase(listResult[i], listResult[i]);
        }
        
        // 由显示名称生成列名
        PinyinInitials pyc = new PinyinInitials();
        String colName = null;
        // The new name is "user_" followed by the lower-cased converter output for the display
        // name.
        colName = "user_" + pyc.convertToInitials(columnName).toLowerCase();
        
        // Names longer than 10 characters are cut to their first 9, e.g. "user_abcdef" (11
        // characters) becomes "user_abcd"; a name of exactly 10 is kept.
        if (colName.length() > 10) {
            colName = colName.substring(0, 9);
        }
        
        // 如果已存在，添加数字后缀
        if (!WebUtil.isBlank((String) map.getIgnoreCase(colName))) {
            // On a clash, suffixes 0, 1, 2 and upward are tried until one is free, e.g. with
            // user_abcd and user_abcd0 taken the result is user_abcd1; the suffix is added after
            // truncation, so the result can exceed 10 characters.
            int colSuffix = 0;
            while (!WebUtil.isBlank((String) map.getIgnoreCase(colName + String.valueOf(colSuffix)))) {
                colSuffix++;
            }
            colName = colName + String.valueOf(colSuffix);
        }
        
        String result = colName;
        return result;
    }

    /**
     * 生成唯一的选项组名
     */
    public static String generateUniqueGroupName(String groupName) throws Exception {
        // 查询所有的组名
        String listSql = "select distinct group_name from xt_option_code";
        // Compares against every distinct group name in xt_option_code, ignoring case.
        String[] listResult = SqlQuery.queryRows(listSql);
        
        LowerCaseMap map = new LowerCaseMap();
        for (int i = 0; i < listResult.length; i++) {
            map.putIgnoreCase(listResult[i], listResult[i]);
        }
        
        String uniqueGroupName = groupName;
        
        // Same suffix rule as column names: if "Orders-Status" exists and "Orders-Status0" does
        // not, the result is "Orders-Status0"; an unused name is returned as given.
        if (!WebUtil.isBlank((String) map.getIgnoreCase(uniqueGroupName))) {
            int colSuffix = 0;
            while (!WebUtil.isBlank((String) map.getIgnoreCase(uniqueGroupName + String.valueOf(colSuffix)))) {
                colSuffix++;
            }
            uniqueGroupName = uniqueGroupName + String.valueOf(colSuffix);
        }
        
        String result = uniqueGroupName;
        return result;
    }

    /**
     * 添加列定义
     */
    public static void addColumnDefine(HttpServletRequest request) throws Exception {
        String updateSql = null;
        String lineSeparator = " \r\n ";
        String optionSql = "";
        String id = request.getParameter("id");
        String displayName = "";
        // The display name is the only mandatory parameter; each other field falls back to a
        // default below.
        if (WebUtil.isBlank(displayName = request.getParameter("display_name"))) {
            throw new Exception("请输入项目名称!");
        }
        
        String rowIndex = "";
        if (WebUtil.isBlank(rowIndex = request.getParameter("row_index"))) {
            // A missing order defaults to row_index 10000.
            rowIndex = "10000";
        }
        
        String columnType = request.getParameter("colume_type");
        String decimalNum = request.getParameter("decimal_num");
        if (WebUtil.isBlank(decimalNum)) {
            decimalNum = "2";
        }
        
        String bdxmlx = request.getParameter("bdxmlx");
        String isRequiredSum = request.getParameter("is_required_sum");
        String isRequired = request.getParameter("is_required");
        String isHidden = request.getParameter("is_hidden");
        String xtDefaultDefine = request.getParameter("xtdefaultdefine");
        String finalDefine = request.getParameter("finaldefine");
        
        String optionContent = request.getParameter("option_content");
        String[] optionSplit = new String[0];
        // Options are a comma list such as "Red,Green,Blue"; a result of exactly one element is
        // rejected, and any accepted list forces the column type to "1".
        if (!WebUtil.isBlank(optionContent)) {
            optionSplit = WebUtil.splitTrimmed(optionContent, ",");
            if (optionSplit.length == 1) {
                throw new Exception("下拉列表内容只有一个，你可能用的分隔符号不正确，请用(用西文的‘,’分隔)!");
            }
            // 有下拉列表内容时，列数据类型为文本
            columnType = "1";
        }
        
        // 处理默认值
        if (WebUtil.isBlank(bdxmlx)) {
            bdxmlx = "020";
        }
        if (WebUtil.isBlank(isRequiredSum)) {
            isRequiredSum = "0";
        }
        if (WebUtil.isBlank(isRequired)) {
            isRequired = "0";
        }
        if (WebUtil.isBlank(isHidden)) {
            isHidden = "0";
        }
        if (WebUtil.isBlank(xtDefaultDefine)) {
            xtDefaultDefine = "";
        }
        if (WebUtil.isBlank(finalDefine)) {
            finalDefine = "";
        }
        
        // 查询表信息
        String tableSql = "select table_name,display_name from xt_tables where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        String[] listTables = SqlQuery.queryRows(tableSql);
        String tableName = "";
        String tableDisplayName = "";
        // Two columns are selected, so a found row puts table_name at 0 and display_name at 1;
        // fewer than two values leaves tableName blank and aborts below.
        if (listTables != null && listTables.length > 1) {
            tableName = listTables[0];
            tableDisplayName = listTables[1];
        }
        
        if (WebUtil.isBlank(tableName)) {
            throw new Exception("系统发生错误，请系统管理员重新启用系统!");
        }
        
        // 检查列名重复
        String checkSql = "select table_name from xt_tables_define  where table_name = '" + tableName + 
                         "' and display_name = '" + WebUtil.escapeSqlQuote(displayName) + "'";
        // Display names must be unique within the table; this check leaves the comparison to the
        // database, while saveColumnDefines compares ignoring case.
        String[] checkResult = SqlQuery.queryRows(checkSql);
        if (checkResult != null && checkResult.length > 0) {
            throw new Exception("列名称重复了，请重新命名!");
        }
        
        // The physical column name is derived from the display name, not taken from the request.
        String colName = generateUniqueColumnName(tableName, displayName);
        String groupId = "";
        String groupName = "";
        String optionId = "";
        
        if (optionSplit.length > 1) {
            // 在 3000-5999 中查找未使用的选项编号
            for (int i = 3000; i < 6000; i++) {
                String checkOptionSql = "select id from xt_option_code where id = '" + String.valueOf(i) + "'";
                String[] checkOptions = SqlQuery.queryRows(checkOptionSql);
                
                if (checkOptions == null || checkOptions.length == 0) {
                    groupId = String.valueOf(i);
                    break;
                }
            }
            
            // With no free id the options are dropped: groupName stays blank, so the column is
            // saved as a plain input with no option source.
            if (WebUtil.isBlank(groupId)) {
                bdxmlx = "020";
            } else {
                groupName = tableDisplayName + "-" + displayName;
                groupName = generateUniqueGroupName(groupName);
                
                // 构建SQL
                optionSql += "  delete xt_option_group where id = '" + groupId + "' " + lineSeparator;
                // Deleting the group id before inserting it means a leftover row from an earlier
                // attempt cannot collide with the new one.
                optionSql += "  insert xt_option_group (id,group_name,template,sdzd)  values ('" + groupId + "','" + 
                            WebUtil.escapeSqlQuote(groupName) + "','4','1') " + lineSeparator;
                // optionId links the new option source to the column through item_option_source_id
                // in the insert further down.
                optionId = WebUtil.generateSerialId();
                
                optionSql += " delete xt_option_source where id = '" + optionId + "' " + lineSeparator;
                optionSql += " insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name," +
                            "order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,autokeyword,if_must_end_node)" +
                            "values ('" + optionId + "','" + WebUtil.escapeSqlQuote(groupName) + "','xt_option_code','code_value'," +
                            "'code_title','code_order'";
                // Doubled quotes embed a filter string inside the SQL literal; the stored filter
                // selects enabled child codes of this group, e.g. enabled = '1' and
                // group_name='Orders-Status' and ischild ='1'.
                optionSql += ",'enabled = ''1'' and group_name=''" + WebUtil.escapeSqlQuote(groupName) + "'' and ischild =''1'''";
                optionSql += ",'1','0','4','1','0','" + WebUtil.escapeSqlQuote(groupName) + "','0') " + lineSeparator;
                
                // The like pattern clears the parent code and every child id that starts with the
                // group id before they are rebuilt.
                optionSql += " delete xt_option_code where id like '" + groupId + "%' " + lineSeparator;
                // The parent row has ischild 0 and no code value, so only the child rows below
                // match the source filter.
                optionSql += " insert xt_option_code (id,group_name,ischild)values('" + groupId + "','" + 
                            WebUtil.escapeSqlQuote(groupName) + "','0') " + lineSeparator;
                
                for (int j = 0; j < optionSplit.length; j++) {
                    String code = String.valueOf(j + 1);
                    // Codes are the 1-based position left-padded to four digits: with group 3000
                    // the third option gets code 0003 and id 30000003, and code_order equals the
                    // code, so the given order is kept.
                    code = WebUtil.repeatChar('0', 4 - code.length()) + code;
                    optionSql += " insert xt_option_code (id,group_name,code_value,code_title,code_order,ischild) " +
                                "values ('" + groupId + code + "','" + 
                                WebUtil.escapeSqlQuote(groupName) + "','" + code + "','" + 
                                WebUtil.escapeSqlQuote(optionSplit[j]) + "','" + code + "','1') " + lineSeparator;
                }
            }
        }
        
        // Reconciles the item type with the outcome: a column with options must be 030 or 031 and
        // defaults to 030, while a column without options may be neither and falls back to 020.
        if (!WebUtil.isBlank(groupName)) {
            if (!bdxmlx.equalsIgnoreCase("030") && !bdxmlx.equalsIgnoreCase("031")) {
                bdxmlx = "030";
            }
        } else {
            if (bdxmlx.equalsIgnoreCase("030") || bdxmlx.equalsIgnoreCase("031")) {
                bdxmlx = "020";
            }
        }
        
        // 构建主更新SQL
        String isListShow = "0";
        // isListShow fills is_list_filter in the insert, so only option-backed columns get that
        // flag set.
        if (!WebUtil.isBlank(groupName)) {
            isListShow = "1";
        }
        
        // Option statements run ahead of the column insert in the same batch.
        updateSql = optionSql;
        // Delete before insert keeps a single definition row per table and column name; the new
        // row's id is the table name directly followed by the column name, e.g. "orders" and
        // "user_zt" give "ordersuser_zt".
        updateSql += " delete xt_tables_define where table_name = '" + tableName + "' and colume_name = '" + WebUtil.escapeSqlQuote(colName) + "' " + lineSeparator;
        
        // 插入新的列定义
        updateSql += "insert into xt_tables_define (id,table_name,row_index ,colume_name ,display_name,colume_type ,default_value ,is_required ,is_unique ,is_index,is_primary,is_readonly ,is_hidden ,item_no_source_id ,item_option_source_id ,is_qx_bm,is_qx_ry,is_add,is_update ,is_detail ,is_list ,is_list_keyword_item,is_list_filter,is_list_order ,list_order_type ,enabled ,xtdefaultdefine ,finaldefine ,multicolumn_unique,bdxmlx,datedemo,autokeyword\t,is_required_sum ,upload_main_col_name\t,upload_main_col_title\t,upload_main_col_type\t,decimal_num\t,item_option_source_name\t,is_pyzj)" + 
                    "values('" + WebUtil.escapeSqlQuote(tableName + colName) + "','" + tableName + "','" + WebUtil.escapeSqlQuote(rowIndex) + "','" + WebUtil.escapeSqlQuote(colName) + "','" + 
                    WebUtil.escapeSqlQuote(displayName) + "','" + WebUtil.escapeSqlQuote(columnType) + "','','" + WebUtil.escapeSqlQuote(isRequired) + "','','0','0','0','" + WebUtil.escapeSqlQuote(isHidden) + "','','" + optionId + 
                    "','0','0','1','1','1','1','1','" + isListShow + "','0','','1','" + WebUtil.escapeSqlQuote(xtDefaultDefine) + "'" +
                    ",'" + WebUtil.escapeSqlQuote(finalDefine) + "','',";
        // Values are positional: bdxmlx, then blank datedemo and autokeyword, so this list must
        // stay aligned with the column list above.
        updateSql += "'" + WebUtil.escapeSqlQuote(bdxmlx) + "','','',";
        // is_required_sum, three blank upload fields, decimal_num, a blank item_option_source_name
        // and is_pyzj "0" close the value list.
        updateSql += "'" + WebUtil.escapeSqlQuote(isRequiredSum) + "','','','','" + WebUtil.escapeSqlQuote(decimalNum) + "','','0')" + lineSeparator;
        
        // One call runs the option and column statements together; the cache clear afterwards
        // makes TableMetaUtil reload the new column.
        SqlUpdater.executeUpdate(updateSql);
        
        // 清除缓存
        TableMetaUtil.clearCache();
    }
}
