/*
 * Rebuilds the autokeyword column of qualifying tables from the values their add-form templates
 * display. updateAutoKeywords first refreshes zj_table_col_names through updateZjTableColNames. It
 * then selects the add areas whose table meets all of these: it has an autokeyword list item, it
 * is a real table, and it has a name column. For each such table it refills the cached template
 * from every row, concatenates the displayed values into one keyword string, and sends one batch
 * of updates per table.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillService;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

/**
 * 自动关键字批量更新工具。
 */
public final class BillAreaKeywordUpdater
{
    /**
     * 按表单数据重新生成各表的 autokeyword 字段（保留原字段末尾的一段）。
     */
    public static void updateAutoKeywords() throws Exception
    {
        // Runs first, so xt_bill_area holds current field names before the keyword pass; an
        // exception here stops the whole update.
        updateZjTableColNames();

        String sql = "" +
             " " +
             " select table_name,bill_id,pk_table_col_name from xt_bill_area where area_name like '%add%'                   "
         + " and table_name  in                                                                         "
         + " (select table_name from xt_list_keyword_item where table_col_name ='autokeyword')          "
         + " and table_name in                                                                          "
         + " (select name from view_table_type where table_type  = 'TABLE')                             "
         + " and table_name  in                                                                         "
         + " (select table_name from xt_tables where name_col <>'')                                     ";
        // The result is read as a flat array with three values per row: table name, bill id, then
        // primary-key column name.
        String[] rds = SqlQuery.queryRows(sql);
        String tableName = "";
        String billId = "";
        String selectColName = "";
        for(int i=0;i<rds.length;i=i+3)
        {
            tableName = rds[i];
            billId = rds[i+1];
            selectColName = rds[i+2];
            // A row with any blank value is skipped instead of failing the run.
            if((!WebUtil.isBlank(tableName))&&(!WebUtil.isBlank(billId))&&(!WebUtil.isBlank(selectColName)))
            {
               // The same cached template object is refilled for each row of this table, so its
               // values always reflect the row loaded last.
               BillTemplate bill = ObjectCache.get(billId);
               String sql2 = "select "+selectColName+" from  "+tableName;
               String[] rid = SqlQuery.queryRows(sql2);
               String autoKeyword = "";
               String rowId = "";
               ArrayList sqlList = new ArrayList();
               for(int j=0;(rid != null)&&(j<rid.length);j++)
               {
                    rowId = rid[j];
                    bill.fillFromRows(BillService.queryBillData(bill,rowId));

                    autoKeyword = "";
                    for(int k=0;k<bill.mainArea.columns.length;k++)
                    {
                        // Only columns bound to a table column contribute, each adding its lookup
                        // display text and then the text from appendTruncatedValue, in column
                        // order.
                        if(!WebUtil.isBlank(bill.mainArea.columns[k].tableColName))
                        {
                           String lookupKey = bill.mainArea.columns[k].value;

                           autoKeyword += bill.mainArea.columns[k].lookupDisplay(lookupKey);

                           autoKeyword += bill.mainArea.appendTruncatedValue(bill.mainArea.columns[k].itemName, lookupKey);
                        }
                    }
                    // Sub-area text follows the main-area text; a null subAreas array adds
                    // nothing.
                    for (int k = 0; (bill.subAreas != null)&&(k < bill.subAreas.length); k++)
                    {
                          autoKeyword = autoKeyword + bill.subAreas[k].buildValueParams();
                    }
                    if(WebUtil.isBlank(autoKeyword))
                    {
                       autoKeyword = "" ;
                    }
                    // A string longer than 1470 characters is cut to 1460, e.g. 1500 becomes 1460
                    // while 1465 is kept whole.
                    if(autoKeyword.length()>1470)
                    {
                      autoKeyword = autoKeyword.substring(0,1460);
                    }

                    // In T-SQL, substring(autokeyword, len-16, 18) keeps the old value's last 17
                    // characters: for 100 characters it starts at 84 and runs to the end. isnull
                    // turns a null tail into empty text.
                    String sql3 =  "update "+tableName+" set "
                                  + "autokeyword='"+WebUtil.escapeSqlQuote(autoKeyword)+"'"
                                  + " + isnull(substring (autokeyword,len(convert(varchar(1500), autokeyword))-16,18),'') "
                                  + "  where "+selectColName+"='"+WebUtil.escapeSqlQuote(rowId)+"'";
                    sqlList.add(sql3);
               }
               // All updates for one table run in one executeScript call; a table with no rows
               // sends nothing.
               if(sqlList.size()>0)
               {
                  String[] sqlArray = new String[sqlList.size()];
                  sqlList.toArray(sqlArray);
                  SqlUpdater.executeScript(sqlArray);
               }
            }
        }
    }

    /**
     * 把 xt_bill_area 里存在于 xt_tables 的表的 zj_table_col_names 字段刷成表定义中的字段名。
     */
    private static void updateZjTableColNames() throws Exception
    {
        String tableName = "";
        String billId = "";
        String sql = "select id,table_name from xt_bill_area where table_name  in(select table_name from xt_tables)";
        String[] rds = SqlQuery.queryRows(sql);
        // Two values per row, id then table name; areas whose table has no definition are left
        // unchanged.
        for(int i=0;i<rds.length;i=i+2)
        {
            billId = rds[i];
            tableName = rds[i+1];
            TableDefinition tf = TableMetaUtil.getTableInfo(tableName);
            if(tf != null)
            {
              String sql1 = "update xt_bill_area set zj_table_col_names = "
                          + "'"+WebUtil.escapeSqlQuote(tf.getListFieldNames())+"' where id = '"+WebUtil.escapeSqlQuote(billId)+"'";
              SqlUpdater.executeUpdate(sql1);
            }
        }
    }
}
