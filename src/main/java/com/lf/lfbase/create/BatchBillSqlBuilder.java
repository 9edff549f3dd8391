/*
 * Generates and runs the configuration rows that give a table its batch bookkeeping, approval,
 * close and audit screens. Each *Sql builder takes a table name and a menu id and returns a script
 * of delete/insert pairs joined by lineSeparator. The script covers an xt_batch_bill row, an
 * xt_modul row and an admin row in xt_qxz_qx, plus an xt_menu_tree row when
 * MenuTreeBuilder.hasModule reports none. The private run* methods resolve the table's parent
 * menu, make sure the batch folder exists through batchFolder, derive the menu id, then split the
 * script on lineSeparator and execute it. createAllBatchModules calls the run* methods for every
 * table listed by four database views and then refreshes the caches.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillSettings;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * Builds SQL scripts for batch functions (批量记帐、批量核准、批量关闭、批量审核)
 * and runs them. Also provides a method to create the batch modules for all tables that need them.
 */
public final class BatchBillSqlBuilder {

    /**
     * Joins the statements of each generated script and is also the delimiter the run* methods
     * split on, so both sides must use this same value or the script would reach SqlUpdater as one
     * statement.
     */
    private static String lineSeparator = "\r\n";

    /************************************************************************************/
    //生成批量记帐的sql语句
    public static String batchBookkeepingSql(String billc, String imageCode)
            throws Exception {
        String strResult = "";

        String id = "";
        String bill_name = "";
        String list_id = "";
        String newline = lineSeparator;
        String title = "";

        TableDefinition objTable = TableMetaUtil.getTableInfo(billc);
        // Bookkeeping needs both flags: an auditFlag other than "1" is rejected first, then a
        // lockFlag other than "1"; only when both are "1" is any SQL built.
        if (!objTable.auditFlag.equalsIgnoreCase("1")) {
            throw new Exception("没有设置审核标志，不能进行批量记帐");
        } else if (!objTable.lockFlag.equalsIgnoreCase("1")) {
            throw new Exception("没有设置记帐标志，不能进行批量记帐");
        } else {
            // For billc "abc" this yields bill id "abc_pjz" and list id "abc_List", and below,
            // module id "abc_pjzp_Modul" and permission id "abc_pjzp_admin"; the module row points
            // back at "abc_pjz" through display_bill_id.
            bill_name = billc + "批量记账";
            title = objTable.displayName + "批量记账";
            list_id = billc + "_List";
            id = billc + "_pjz";

            // The template is stored as text inside the insert below, so its quotes are doubled;
            // once stored it reads set jzzt= '1', with [table_name], [userid] and [getdate] left
            // as bracketed placeholders.
            String batch_sql = " update [table_name] set jzzt=  ''1'' ";
            batch_sql += (",jzr=''[userid]'' ,jzrq=''[getdate]'' ");
            // Only rows already audited (shzt '1') and not yet booked (jzzt '0') are offered; when
            // the table's lockedFlag is "1", rows whose gbzt is not '0' are excluded as well.
            String where_clause = " shzt=''1'' and jzzt=''0'' ";
            if (objTable.lockedFlag.equalsIgnoreCase("1"))
                where_clause += " and gbzt=''0'' ";

            // Each row is deleted by id before it is inserted, so running the script again for the
            // same table replaces the previous definition instead of failing on a duplicate id.
            String sql = "delete xt_batch_bill where id = '" + id + "'";
            sql += newline;
            strResult += sql;
            // The list_filter value gets a leading space and trailing spaces around the where
            // clause; the type column is "1" here, against "2", "3" and "0" in the approval, close
            // and audit builders.
            sql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
                    + id
                    + "','"
                    + bill_name
                    + "','"
                    + list_id
                    + "','"
                    + title
                    + "','"
                    + batch_sql
                    + "','"
                    + " "
                    + where_clause
                    + "  ','"
                    + billc
                    + "','"
                    + "1"
                    + "') ";
            sql += newline;
            strResult += sql;

            id = billc + "_pjzp_Modul";
            sql = "delete xt_modul where  id = '" + id + "'";
            sql += newline;
            strResult += sql;
            sql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
                    + id
                    + "','"
                    + title
                    + "','/emadmin/jsp/common/batch_bill.jsp','"
                    + billc
                    + "_pjz','4','31','"
                    + billc
                    + "')";
            sql += newline;
            strResult += sql;

            id = billc + "_pjzp_admin";
            // The delete is limited to the admin group, matching the single qxz_id that the
            // following insert writes.
            sql = "delete xt_qxz_qx where id = '" + id + "' and qxz_id='admin' ";
            sql += newline;
            strResult += sql;
            sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
                    + id + "','admin','" + billc + "_pjzp_Modul" + "','4')";
            sql += newline;
            strResult += sql;

            // 如果不存在已经定义的菜单.
            if (!MenuTreeBuilder.hasModule(billc + "_pjzp_Modul")) {
                String parent_id = imageCode;
                id = billc + "_pjzp_Modul";
                sql = "delete xt_menu_tree where id = '" + parent_id + "' ";
                sql += newline;
                strResult += sql;
                sql = "insert into xt_menu_tree (id,name,modul_id) values('"
                        + parent_id + "','" + "批量记账','" + id + "')";
                sql += newline;
                strResult += sql;

            }
        }
        return strResult;
    }

    /************************************************************************************/
    //生成批量核准的sql语句
    public static String batchCheckSql(String billc, String imageCode)
            throws Exception {
        String strResult = "";

        String id = "";
        String bill_name = "";
        String list_id = "";
        String newline = lineSeparator;
        String title = "";

        // Approval performs no flag check, so the table definition is used only for displayName
        // and lockedFlag.
        TableDefinition objTable = TableMetaUtil.getTableInfo(billc);
        bill_name = billc + "批量核准";
        title = objTable.displayName + "批量核准";
        list_id = billc + "_List";
        id = billc + "_phz";

        // Sets hzzt and hzr only; unlike the bookkeeping and audit templates, no [getdate]
        // placeholder is written.
        String sql_template = " update [table_name] set hzzt=  ''1'' ";
        sql_template += (",hzr=''[userid]''  ");
        // Offers audited rows that are not yet approved (hzzt '0'), and also requires gbzt '0'
        // when lockedFlag is "1".
        String where_clause = "shzt=''1'' and hzzt=''0'' ";
        if (objTable.lockedFlag.equalsIgnoreCase("1"))
            where_clause += " and gbzt=''0'' ";

        String sql = "delete xt_batch_bill where id = '" + id + "'";
        sql += newline;
        strResult += sql;
        sql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
                + id
                + "','"
                + bill_name
                + "','"
                + list_id
                + "','"
                + title
                + "','"
                + sql_template
                + "','"
                + " "
                + where_clause
                + "  ','"
                + billc
                + "','"
                + "2"
                + "') ";
        sql += newline;
        strResult += sql;

        id = billc + "_phzp_Modul";
        sql = "delete xt_modul where  id = '" + id + "'";
        sql += newline;
        strResult += sql;
        // modul_type here is the text 'phz', where bookkeeping and audit write '31' and '30'; for
        // billc "abc" the module id "abc_phzp_Modul" is what the admin permission and menu rows
        // reference.
        sql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
                + id
                + "','"
                + title
                + "','/emadmin/jsp/common/batch_bill.jsp','"
                + billc
                + "_phz','4','phz','" + billc + "')";
        sql += newline;
        strResult += sql;
        id = billc + "_phzp_admin";
        sql = "delete xt_qxz_qx where id = '" + id + "' and qxz_id='admin' ";
        sql += newline;
        strResult += sql;
        sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
                + id + "','admin','" + billc + "_phzp_Modul" + "','4')";
        sql += newline;
        strResult += sql;

        // 如果不存在已经定义的菜单.
        if (!MenuTreeBuilder.hasModule(billc + "_phzp_Modul")) {
            String parent_id = imageCode;
            id = billc + "_phzp_Modul";
            sql = "delete xt_menu_tree where id = '" + parent_id + "' ";
            sql += newline;
            strResult += sql;
            sql = "insert into xt_menu_tree (id,name,modul_id) values('"
                    + parent_id + "','" + "批量核准','" + id + "')";
            sql += newline;
            strResult += sql;

        }
        return strResult;
    }

    /************************************************************************************/
    //生成批量关闭的sql语句
    public static String batchCloseSql(String billc, String imageCode)
            throws Exception {
        String strResult = "";

        String id = "";
        String bill_name = "";
        String list_id = "";
        String newline = lineSeparator;
        String title = "";

        // Closing checks no flags at all, so it runs for any table getTableInfo returns.
        TableDefinition objTable = TableMetaUtil.getTableInfo(billc);
        bill_name = billc + "批量关闭";
        title = objTable.displayName + "批量关闭";
        list_id = billc + "_List";
        id = billc + "_pgb";

        String sql_template = " update [table_name] set gbzt=  ''1'' ";
        sql_template += (",gbr=''[userid]'' ");
        // The close filter ignores audit state and lockedFlag: any row with gbzt '0' is offered.
        String where_clause = " gbzt=''0''  ";

        String sql = "delete xt_batch_bill where id = '" + id + "'";
        sql += newline;
        strResult += sql;
        // list_filter gets two leading spaces and no trailing space here; type is "3".
        sql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
                + id
                + "','"
                + bill_name
                + "','"
                + list_id
                + "','"
                + title
                + "','"
                + sql_template
                + "','"
                + "  "
                + where_clause
                + "','"
                + billc
                + "','"
                + "3"
                + "') ";
        sql += newline;
        strResult += sql;

        id = billc + "_pgbp_Modul";
        sql = "delete xt_modul where  id = '" + id + "'";
        sql += newline;
        strResult += sql;
        sql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
                + id
                + "','"
                + title
                + "','/emadmin/jsp/common/batch_bill.jsp','"
                + billc
                + "_pgb','4','pgb','" + billc + "')";
        sql += newline;
        strResult += sql;
        id = billc + "_pgbp_admin";
        sql = "delete xt_qxz_qx where id = '" + id + "' and qxz_id='admin' ";
        sql += newline;
        strResult += sql;
        sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
                + id + "','admin','" + billc + "_pgbp_Modul" + "','4')";
        sql += newline;
        strResult += sql;

        // 如果不存在已经定义的菜单.
        if (!MenuTreeBuilder.hasModule(billc + "_pgbp_Modul")) {
            String parent_id = imageCode;
            id = billc + "_pgbp_Modul";
            sql = "delete xt_menu_tree where id = '" + parent_id + "' ";
            sql += newline;
            strResult += sql;
            sql = "insert into xt_menu_tree (id,name,modul_id) values('"
                    + parent_id + "','" + "批量关闭','" + id + "')";
            sql += newline;
            strResult += sql;

        }
        return strResult;
    }

    /************************************************************************************/
    //生成批量审核的sql语句
    public static String batchAuditSql(String billc, String imageCode)
            throws Exception {
        String strResult = "";

        String id = "";
        String bill_name = "";
        String list_id = "";
        String newline = lineSeparator;
        String title = "";

        TableDefinition objTable = TableMetaUtil.getTableInfo(billc);
        // Auditing requires only auditFlag "1"; lockFlag is not consulted, unlike bookkeeping.
        if (!objTable.auditFlag.equalsIgnoreCase("1"))
            throw new Exception("没有设置审核标志，不能进行批量审核");
        else {
            bill_name = billc + "批量审核";
            title = objTable.displayName + "批量审核";

            list_id = billc + "_List";
            id = billc + "_ps";

            // Audit sets shzt, shr and shrq using the [userid] and [getdate] placeholders; its
            // filter picks rows not yet audited (shzt '0').
            String sql_template = "update [table_name] set shzt = ''1'' ";
            sql_template += (",shr=''[userid]'' ,shrq=''[getdate]'' ");
            String where_clause = " shzt=''0'' ";
            if (objTable.lockedFlag.equalsIgnoreCase("1")) {
                where_clause += " and gbzt=''0'' ";
            }
            String sql = "delete xt_batch_bill where id = '" + id + "'";
            sql += newline;
            strResult += sql;
            sql = "insert  xt_batch_bill (id,bill_name,list_id,title,batch_sql_template,list_filter,table_name,type) values ('"
                    + id
                    + "','"
                    + bill_name
                    + "','"
                    + list_id
                    + "','"
                    + title
                    + "','"
                    + sql_template
                    + "','"
                    + " "
                    + where_clause
                    + " ','"
                    + billc
                    + "','"
                    + "0"
                    + "') ";
            sql += newline;
            strResult += sql;

            // For billc "abc" the module id is "abc_psp_Modul" and it displays the batch bill
            // "abc_ps".
            id = billc + "_psp_Modul";
            sql = "delete xt_modul where  id = '" + id + "'";
            sql += newline;
            strResult += sql;
            sql = "insert xt_modul (id,modul_name,link_addr,display_bill_id,display_bill_type ,modul_type,table_name)values ('"
                    + id
                    + "','"
                    + title
                    + "','/emadmin/jsp/common/batch_bill.jsp','"
                    + billc
                    + "_ps','4','30','"
                    + billc
                    + "')";
            sql += newline;
            strResult += sql;

            id = billc + "_psp_admin";
            sql = "delete xt_qxz_qx where id = '" + id + "' and qxz_id='admin' ";
            sql += newline;
            strResult += sql;
            sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('"
                    + id + "','admin','" + billc + "_psp_Modul" + "','4')";
            sql += newline;
            strResult += sql;

            // 如果不存在已经定义的菜单.
            if (!MenuTreeBuilder.hasModule(billc + "_psp_Modul")) {
                String parent_id = imageCode;
                id = billc + "_psp_Modul";
                sql = "delete xt_menu_tree where id = '" + parent_id + "' ";
                sql += newline;
                strResult += sql;
                sql = "insert into xt_menu_tree (id,name,modul_id) values('"
                        + parent_id + "','" + "批量审核','" + id + "')";
                sql += newline;
                strResult += sql;
            }
        }
        return strResult;
    }


    /**
     * 批量处理菜单（<菜单>160，同模块生成），没有时写入。
     */
    private static String batchFolder(String parent_id) throws Exception {
        // The folder id is the parent menu code plus batchMenuSuffix; a folder row with an empty
        // modul_id is inserted only when no xt_menu_tree row has that id, so repeated calls share
        // one folder.
        parent_id += BillSettings.batchMenuSuffix;
        if (SqlQuery.queryRows("select id from xt_menu_tree where id = ?", parent_id).length == 0) {
            SqlUpdater.executeUpdates(new String[] {"insert into xt_menu_tree (id,name,modul_id) values(?,'批量处理','')"},
                    new Object[][] {{parent_id}});
        }
        return parent_id;
    }

    /**
     * 创建批量记帐模块。
     */
    private static void runBookkeepingBatch(String table_name) throws Exception {
        // getParentCode must return a non-blank code, otherwise an exception is thrown before the
        // folder or any module row is written.
        String parent_id = MenuTreeBuilder.getParentCode(table_name);
        if (WebUtil.isBlank(parent_id)) {
            throw new Exception("主功能模块还没有创建，不能创建批量功能！");
        } else {
            // The menu id passed to the builder is the folder id plus the bookkeeping suffix, i.e.
            // parent P + batchMenuSuffix + batchBookkeepingMenuSuffix, and the builder uses it as
            // the xt_menu_tree row id.
            parent_id = batchFolder(parent_id) + BillSettings.batchBookkeepingMenuSuffix;
            String sql = batchBookkeepingSql(table_name, parent_id);
            // If the builder throws on missing flags, the folder row from batchFolder remains but
            // none of this script runs; otherwise splitTrimmed breaks the script at each
            // lineSeparator into separate statements.
            SqlUpdater.executeScript(WebUtil.splitTrimmed(sql, lineSeparator));
        }
    }

    /**
     * 创建批量核准模块。
     */
    private static void runCheckBatch(String table_name) throws Exception {
        String parent_id = MenuTreeBuilder.getParentCode(table_name);
        if (WebUtil.isBlank(parent_id)) {
            throw new Exception("主功能模块还没有创建，不能创建批量功能！");
        } else {
            // Same steps as runBookkeepingBatch with the approval suffix; batchCheckSql throws on
            // no table flag.
            parent_id = batchFolder(parent_id) + BillSettings.batchApproveMenuSuffix;
            String sql = batchCheckSql(table_name, parent_id);
            SqlUpdater.executeScript(WebUtil.splitTrimmed(sql, lineSeparator));
        }
    }

    /**
     * 创建批量关闭模块。
     */
    private static void runCloseBatch(String table_name) throws Exception {
        String parent_id = MenuTreeBuilder.getParentCode(table_name);
        if (WebUtil.isBlank(parent_id)) {
            throw new Exception("主功能模块还没有创建，不能创建批量功能！");
        } else {
            // Same steps with the close suffix; batchCloseSql likewise throws on no table flag.
            parent_id = batchFolder(parent_id) + BillSettings.batchCloseMenuSuffix;
            String sql = batchCloseSql(table_name, parent_id);
            SqlUpdater.executeScript(WebUtil.splitTrimmed(sql, lineSeparator));
        }
    }

    /**
     * 创建批量审核模块。
     */
    private static void runAuditBatch(String table_name) throws Exception {
        String parent_id = MenuTreeBuilder.getParentCode(table_name);
        if (WebUtil.isBlank(parent_id)) {
            throw new Exception("主功能模块还没有创建，不能创建批量功能！");
        } else {
            // Same steps with the audit suffix; here the builder throws when auditFlag is not "1".
            parent_id = batchFolder(parent_id) + BillSettings.batchAuditMenuSuffix;
            String sql = batchAuditSql(table_name, parent_id);
            SqlUpdater.executeScript(WebUtil.splitTrimmed(sql, lineSeparator));
        }
    }

    /**
     * 为需要的表创建批量功能（批量审核、记帐、核准、关闭）。
     */
    public static void createAllBatchModules() throws Exception {
        // Audit modules are created first, then bookkeeping, approval and close; each view row is
        // taken as a table name, and a null result skips that loop.
        String sql = "select * from view_need_creat_batch_shpi_tables";
        String[] table_names = SqlQuery.queryRows(sql);
        for (int i = 0; table_names != null && i < table_names.length; i++) {
            String table_name = table_names[i];
            // An exception from any run* method propagates, which stops the remaining tables and
            // skips the cache refresh, while modules already created stay in the database.
            runAuditBatch(table_name);
            //创建一个批量审核
        }
        sql = "select * from view_need_creat_batch_jizhang_tables";
        table_names = SqlQuery.queryRows(sql);
        for (int i = 0; table_names != null && i < table_names.length; i++) {
            String table_name = table_names[i];
            runBookkeepingBatch(table_name);
            //创建一个批量记帐
        }
        sql = "select * from view_need_creat_batch_hezhun_tables";
        table_names = SqlQuery.queryRows(sql);
        for (int i = 0; table_names != null && i < table_names.length; i++) {
            String table_name = table_names[i];
            runCheckBatch(table_name);
            //创建一个批量核准
        }
        sql = "select * from view_need_creat_batch_GuanBi_tables";
        table_names = SqlQuery.queryRows(sql);
        for (int i = 0; table_names != null && i < table_names.length; i++) {
            String table_name = table_names[i];
            runCloseBatch(table_name);
            //创建一个批量关闭
        }
        // 内部缓存需要重新加载
        CacheRefresher.refreshAllCaches();
    }


}
