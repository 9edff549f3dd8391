/*
 * Registers a red bill copy function for a bill table. It checks the table, its list, its add and
 * detail bills and the list module, then writes an xt_bill_copy definition, an xt_modul entry, a
 * link in the detail bill's module list and an admin permission. buildRedBillScripts gathers
 * delete and insert statements in the two static buffers, and createRedBill then stores them as a
 * named script through SpecialDbScripts and runs it. Because the buffers are shared static state,
 * createRedBill is synchronized, and buildRedBillScripts clears them at the start of each build.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class RedBillCreator {
    private static String deleteStatements = "";
    private static String insertStatements = "";
    private static String lineSeparator = "\r\n";

    public static synchronized void createRedBill(String sourceTableName, String sourceColumns, String targetColumns,
                                     String sourceSubTableName, String sourceSubColumns, String targetSubColumns)
            throws Exception {
        // Source and target are the same table: the target main and sub table names are copied
        // from the source arguments, so the copy writes into the table it reads from.
        String tableName = sourceTableName;
        String subTableName = sourceSubTableName;
        buildRedBillScripts(sourceTableName, tableName, sourceColumns, targetColumns, subTableName, subTableName,
                sourceSubColumns, targetSubColumns);
        // The script name is a fixed prefix plus the trimmed table name; deleting it first means a
        // second call for the same table replaces the stored script instead of adding another.
        String scriptName = "\u7ea2\u5b57" + tableName.trim();
        SpecialDbScripts.deleteScriptByName(scriptName);
        SpecialDbScripts.saveScript(scriptName, scriptName, deleteStatements, insertStatements);
        SpecialDbScripts.runScriptsByName(scriptName);
    }

    private static void buildRedBillScripts(String sourceTableName, String targetTableName, String sourceColumns,
                                            String targetColumns, String sourceSubTableName, String targetSubTableName,
                                            String sourceSubColumns, String targetSubColumns) throws Exception {
        // Both buffers are cleared here because they still hold the previous call's statements;
        // each check below can throw, and since nothing runs until createRedBill regains control,
        // a failed build leaves the database unchanged.
        deleteStatements = "";
        insertStatements = "";
        TableDefinition subTableDef = null;
        TableDefinition sourceTableDef = TableMetaUtil.getTableInfo(sourceTableName);
        TableDefinition targetTableDef = TableMetaUtil.getTableInfo(targetTableName);
        if (sourceTableDef == null || targetTableDef == null) {
            throw new Exception(sourceTableName + "表不存在");
        }
        // subTableDef is looked up only when a sub table name is given, and a named but unknown
        // sub table is rejected.
        if (!WebUtil.isBlank(sourceSubTableName) && (subTableDef = TableMetaUtil.getTableInfo(sourceSubTableName)) == null) {
            throw new Exception("子表名称:<" + sourceSubTableName + ">不正确！");
        }
        // At least one column list must start with "-1*" after trimming: main columns "-1*sl,dj"
        // pass, as do main "sl,dj" with sub columns "-1*sl", while main "sl" with blank sub
        // columns throws.
        if (sourceColumns.trim().indexOf("-1*") != 0 && (WebUtil.isBlank(sourceSubColumns) || sourceSubColumns.trim().indexOf("-1*") != 0)) {
            throw new Exception(sourceTableName + "回冲创建错误：需要把进行是否红字标志的检查字段，写在主表或子表复制的第一个字段，其特殊标志为<-1*>，例如 -1*sl");
        }
        String billCopyId = "XT_BC_CH_" + sourceTableName;
        deleteStatements = deleteStatements + "delete xt_bill_copy where id = '" + billCopyId + "'" + lineSeparator;
        // The source list must have the id <table>_list, and the add and detail bills must be
        // named <target>_add and <target>_detail; the first id returned for each is used.
        String queryListSql = "select id from xt_list where id ='" + sourceTableName + "_list'";
        String[] listResult = SqlQuery.queryRows(queryListSql);
        if (listResult == null || listResult.length < 1) {
            throw new Exception("单据的查询列表不存在");
        }
        String listId = listResult[0];
        String redBillName = "\u7ea2\u5b57" + sourceTableDef.displayName;
        queryListSql = "select id from xt_bills where bill_name = '" + targetTableName + "_add'";
        String[] billResult = SqlQuery.queryRows(queryListSql);
        if (billResult == null || billResult.length < 1) {
            throw new Exception("单据的新增模块不存在");
        }
        String addBillId = billResult[0];
        insertStatements = insertStatements
                + "insert into xt_bill_copy (id,bill_name,source_list_id,source_table,target_table,source_cols,target_cols,source_sub_table,target_sub_table,source_sub_cols,target_sub_cols,target_bill_id)values('"
                + billCopyId
                + "','"
                + redBillName
                + "','"
                + listId
                + "','"
                + sourceTableName
                + "','"
                + targetTableName
                + "','"
                + WebUtil.escapeSqlQuote(sourceColumns)
                + "','"
                + WebUtil.escapeSqlQuote(targetColumns)
                + "','"
                + sourceSubTableName
                + "','"
                + targetSubTableName
                + "','"
                + WebUtil.escapeSqlQuote(sourceSubColumns)
                + "','"
                + WebUtil.escapeSqlQuote(targetSubColumns)
                + "','"
                + addBillId
                + "')"
                + lineSeparator;
        // 创建红字模块的菜单项目
        String modulType = "27";
        // For table "abc" the ids are XT_BC_CH_abc for the copy row, BCM_abc for the module,
        // XT_BMD_BCM_abc for the detail-bill link and XT_QXZQX_BCM_abc for the permission.
        String modulId = "BCM_" + sourceTableName;
        queryListSql = "select xt_modul.id from xt_modul,xt_list where xt_modul.display_bill_id =xt_list.id and xt_list.id= '"
                + targetTableName + "_list'";
        String[] modulResult = SqlQuery.queryRows(queryListSql);
        if (modulResult == null || modulResult.length < 1) {
            throw new Exception("目标的列表模块ID不存在");
        }
        String listModulId = modulResult[0];
        deleteStatements = deleteStatements + "delete xt_modul where id = '" + modulId + "'" + lineSeparator;
        // The module shows the copy definition through display_bill_id and names the target list's
        // module as next_modul_id.
        insertStatements = insertStatements
                + "insert into xt_modul (id,modul_name,pages,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtbz,table_name)values('"
                + modulId + "','" + redBillName + "','','','" + "/emadmin/jsp/common/bill_red_add.jsp"
                + "','0','','" + billCopyId + "','3','" + modulType + "','" + listModulId + "','0','" + sourceTableName
                + "')" + lineSeparator;
        // 红字创建的模块必须出现在对应表的详情列表中
        String relabillmodulid = "XT_BMD_BCM_" + sourceTableName;
        queryListSql = "select id from xt_bills where bill_name = '" + targetTableName + "_detail'";
        String[] detailBillResult = SqlQuery.queryRows(queryListSql);
        if (detailBillResult == null || detailBillResult.length < 1) {
            throw new Exception("单据的详情模块不存在");
        }
        String detailBillId = detailBillResult[0];
        deleteStatements = deleteStatements + "delete xt_bill_modul_define where id = '" + relabillmodulid + "'"
                + lineSeparator;
        insertStatements = insertStatements
                + "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)values('"
                + relabillmodulid + "','" + detailBillId + "','0','" + modulId + "','','0','0','0')" + lineSeparator;

        // 红字创建的模块，要在管理员中分配权限
        String qxzId = "XT_QXZQX_BCM_" + sourceTableName;
        deleteStatements = deleteStatements + "delete xt_qxz_qx where id = '" + qxzId + "' and qxz_id='admin' "
                + lineSeparator;
        // This insert lists no columns, so its six values depend on the column order of xt_qxz_qx.
        insertStatements = insertStatements + "insert xt_qxz_qx values('" + qxzId + "','admin','" + modulId
                + "','4','','1')" + lineSeparator;
    }
}
