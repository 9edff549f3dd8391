/*
 * Removes a bill table and the metadata rows tied to it in the xt_ tables. These include bill
 * areas and their items, bills, lists and their sub-items, batch bills, modules, module settings,
 * menu entries, permissions, counts, and child tables reached through xt_table_relation. Both
 * deleters first run SELECT queries to collect ids, gather the matching DELETE and DROP statements
 * in a list, and pass the whole list to SqlUpdater.executeScript at the end, so every lookup sees
 * the rows as they were before any delete. Caches are then refreshed through CacheRefresher, and
 * the request entry point reads its options from HTTP parameters and delegates to dropBillTables.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 删除单据业务表及关联的业务对象定义、模块、菜单、列表、计数等元数据。
 * 支持单表删除和单据区域（主子表）联动删除。
 */
public final class BillTableDropper {

    /** 换行分隔符 */
    private static String newLine = "\r\n";

    /**
     * 将字符串中的单引号转义，用于拼接SQL字符串常量
     */
    private static String escapeLiteral(String value) {
        // Doubling each single quote lets the value sit inside a quoted SQL literal, so a'b
        // becomes a''b; a null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 根据表名列表删除对应的计数定义
     * 
     * @param tableNames 表名列表SQL字符串，如 'xxx','yyy'
     */
    public static void deleteCountsForTables(String tableNames) throws Exception {
        String str = null;
        String str2 = null;

        // 清理计数
        ArrayList strList = new ArrayList();
        // tableNames is pasted into the IN list as it is, so the caller passes already-quoted
        // literals. The left/charindex expression takes the first comma-separated name of
        // xt_list.table_names: for a,b the comma is found at position 2 and left(...,1) yields a,
        // and appending ',' makes a single name such as a work the same way. Counts are therefore
        // matched by their list's first table only.
        str2 = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and left(xt_list.table_names, charindex(',', xt_list.table_names + ',') - 1) in ("
                + tableNames + ")";
        String[] id = SqlQuery.queryRows(str2);

        // 删除计数用户
        String deleteStr = "''";
        for (int i = 0; id != null && i < id.length; i++) {
            deleteStr += ",'" + id[i] + "'";
        }
        // Count users are deleted at once with executeUpdate, while the other count rows below are
        // only queued for the final script.
        str = "delete xt_count_user where count_id in (" + deleteStr + ")";
        SqlUpdater.executeUpdate(str);

        // Three deletes are queued for each count id: the count itself, its groups and its
        // targets.
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                strList.add("delete xt_count   where id = '" + id[i] + "'");
                strList.add("delete xt_count_group where count_id = '" + id[i] + "'");
                strList.add("delete xt_count_target where count_id = '" + id[i] + "'");
            }
        }

        // 清理计数相关模块
        str2 = "select id from  xt_modul where display_bill_id in (select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and left(xt_list.table_names, charindex(',', xt_list.table_names + ',') - 1) in ("
                + tableNames
                + "))"
                + "and link_addr like '%count%'" + newLine;
        id = SqlQuery.queryRows(str2);
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                strList.add("delete xt_modul   where id = '" + id[i] + "'");
            }
        }

        // 删除菜单用户权限
        str2 = "select id from xt_qxz_qx where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and left(xt_list.table_names, charindex(',', xt_list.table_names + ',') - 1) in ("
                + tableNames
                + "))"
                + "and link_addr like '%count%')"
                + newLine;
        // Permissions are collected for the same count modules found just above.
        id = SqlQuery.queryRows(str2);
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                strList.add("delete xt_qxz_qx where id = '" + id[i] + "'");
            }
        }

        // 删除菜单
        str2 = "select id from xt_menu_tree where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and left(xt_list.table_names, charindex(',', xt_list.table_names + ',') - 1) in ("
                + tableNames
                + "))"
                + "and link_addr like '%count%')"
                + newLine;
        // Menu entries are collected for those same count modules.
        id = SqlQuery.queryRows(str2);
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                strList.add("delete xt_menu_tree   where id = '" + id[i] + "'");
            }
        }

        // The queued statements run only after all lookups. Running them earlier would delete the
        // counts and modules before the permission and menu queries could find them.
        String[] strings = new String[strList.size()];
        strList.toArray(strings);

        SqlUpdater.executeScript(strings);

        // 刷新缓存
        CacheRefresher.refreshAllCaches();
    }

    /**
     * 从HTTP请求参数中读取表名和删除选项，执行表删除
     * 
     * @param request HTTP请求对象（参数 tableName、drop_main_table、drop_sub_table）
     * @param skipMenuClear 是否跳过菜单清理
     */
    public static void dropTableFromRequest(HttpServletRequest request, boolean skipMenuClear) throws Exception, SQLException {
        String tableName = request.getParameter("tableName");
        // Each option is on when its parameter is present and not blank, whatever its value. This
        // entry point never drops field definitions, since it passes dropDefinition as false.
        boolean dropMainTable = !WebUtil.isBlank(request.getParameter("drop_main_table"));
        boolean dropSubTable = !WebUtil.isBlank(request.getParameter("drop_sub_table"));
        // dropBillTables returns early without refreshing caches when the table has no area or no
        // bill, so the refresh and list-user cleanup that follow here cover those paths too.
        dropBillTables(tableName, dropMainTable, dropSubTable, false, skipMenuClear);

        // 刷新缓存
        CacheRefresher.refreshAllCaches();

        // 删除列表用户数据
        CacheRefresher.deleteListUserData(tableName);
    }

    /**
     * 删除对应的单据表和相关数据定义
     * 
     * @param tableName 要删除的表名
     * @param dropMainTable 是否删除主表
     * @param dropSubTable 是否删除子表
     * @param dropDefinition 是否删除字段定义
     * @param skipMenuClear 是否跳过菜单清理
     */
    public static void dropBillTables(String tableName, boolean dropMainTable, boolean dropSubTable, boolean dropDefinition, boolean skipMenuClear)
            throws Exception, SQLException {

        // A blank name ends the call with nothing executed and no cache refresh.
        if (WebUtil.isBlank(tableName))
            return;

        ArrayList strList = new ArrayList();

        String str = null;
        String str2 = null;

        String id[] = null;

        // The name is lower-cased and trimmed before it is used in any statement.
        tableName = tableName.toLowerCase().trim();
        String tableLiteral = escapeLiteral(tableName);
        // tableLiteral goes into quoted literals, and tableLike into LIKE patterns that use ! as
        // the escape. ! is doubled first so the escapes added for % and _ are not doubled again.
        // For example, sale_bill becomes sale!_bill, and the later pattern sale!_bill!_% matches
        // ids that start with sale_bill_.
        String tableLike = tableLiteral.replace("!", "!!").replace("%", "!%").replace("_", "!_");

        // 删除对应的单据表
        if (dropMainTable && TableMetaUtil.getTableType(tableName).equalsIgnoreCase("TABLE")) {
            // The DROP is queued only when TableMetaUtil reports the object type as TABLE, so
            // other object types are left in place.
            str = " drop table  " + tableName;
            strList.add(str);
        }
        // Field definitions in xt_tables_define and the xt_tables row are removed only when the
        // caller asks for it.
        if (dropDefinition) {

            str = " delete xt_tables_define where table_name = '" + tableLiteral
                    + "'  ";
            strList.add(str);

            strList.add(" delete xt_tables  where table_name = '" + tableLiteral
                    + "' ");
        }

        // 删除对应的区域和区域项
        str2 = "select id from xt_bill_area where table_name = '" + tableLiteral
                + "'";
        // These are the bill areas built on this table.
        id = SqlQuery.queryRows(str2);

        // With no bill area, only the DROP and definition deletes queued so far are run. This path
        // returns before the menu procedure and the cache refresh.
        if (id == null || id.length < 1) {
            SqlUpdater.executeScript((String[]) strList.toArray(new String[strList.size()]));
            return;
        }
        // Each id list starts with a fixed literal so its IN clause is never empty, whether or not
        // any ids follow.
        String id_areas = "'111111'";
        for (int i = 0; i < id.length; i++) {
            id_areas += ",'" + id[i] + "'";
        }

        str = " delete from xt_bill_area where id in (" + id_areas + ")";
        strList.add(str);
        str = " delete from xt_bill_area_item where area_id in  (" + id_areas
                + ")";

        strList.add(str);

        // 删除单据表
        str2 = "select bill_id from xt_bill_area where area_id in (" + id_areas
                + ")";
        // Bill ids come from xt_bill_area rows whose area_id is among the collected ids. If none
        // are found, the queued statements run and the method returns.
        id = SqlQuery.queryRows(str2);

        if (id == null || id.length < 1) {
            SqlUpdater.executeScript((String[]) strList.toArray(new String[strList.size()]));
            return;
        }
        String id_bills = "'111111'";
        for (int i = 0; i < id.length; i++) {
            id_bills += ",'" + id[i] + "'";
        }
        str = "delete xt_bills where id in (" + id_bills + ")";
        strList.add(str);

        // 删除表关联列表
        str2 = "select distinct list_id from xt_list_item where table_name = '"
                + tableLiteral + "' and list_id  like '%" + tableLiteral + "%'";
        // List ids come from list items on this table whose list_id also contains the table name.
        // When nothing is found the list still holds the fixed literal, so the five list deletes
        // below are queued either way.
        id = SqlQuery.queryRows(str2);

        String list_id = "'111111'";
        for (int i = 0; id != null && i < id.length; i++) {
            list_id += ",'" + id[i] + "'";
        }

        str = "delete from xt_list where id in (" + list_id + ")";
        strList.add(str);
        str = "delete from xt_list_keyword_item where list_id in (" + list_id
                + ")";
        strList.add(str);
        str = "delete from xt_list_filter_item where list_id in (" + list_id
                + ")";
        strList.add(str);
        str = "delete from xt_list_order_item where list_id in (" + list_id
                + ")";
        strList.add(str);
        str = "delete from xt_list_item where list_id in (" + list_id + ")";
        strList.add(str);

        // list_bills and then allIds merge the bill, list and batch id lists into one IN list.
        // Modules and bill module settings are removed when their display or bill id is any of
        // these.
        String list_bills = id_bills + "," + list_id;

        // 删除批量操作
        str2 = "select id from xt_batch_bill where id like '" + tableLike
                + "!_%' escape '!'";

        // Batch bills are matched by id prefix, meaning the table name followed by an underscore.
        id = SqlQuery.queryRows(str2);

        String id_batch = "'111111'";

        for (int i = 0; id != null && i < id.length; i++) {
            id_batch += ",'" + id[i] + "'";
        }

        str = "delete from xt_batch_bill where id in (" + id_batch + ")";
        strList.add(str);

        String allIds = list_bills + "," + id_batch;

        // 删除模块
        str2 = "select id from xt_modul where display_bill_id in (" + allIds
                + ")";
        // The modules found here supply modul_id, which is used for the module, menu and delFid
        // steps.
        id = SqlQuery.queryRows(str2);

        String modul_id = "'111111'";

        if (id != null && id.length > 0) {
            for (int i = 0; i < id.length; i++) {
                modul_id += ",'" + id[i] + "'";
            }
        }

        str = "delete from xt_modul where id in (" + modul_id + ") ";
        strList.add(str);

        // 删除单据模块配置项
        str = "delete  from xt_bill_modul_define where bill_id in (" + allIds
                + ")";
        strList.add(str);

        // 删除菜单模块
        if (!skipMenuClear) {
            // When skipMenuClear is set, the menu rows for these modules stay, but the modules
            // themselves are still deleted.
            str = "delete from  xt_menu_tree where modul_id in (" + modul_id
                    + ")";
            strList.add(str);
        }

        // 删除相关子表
        str2 = "select distinct sub_table_name from xt_table_relation where main_delete_control = '1' and main_table_name = '"
                + tableLiteral + "'";

        // Only child tables whose relation has main_delete_control = '1' are followed. Each may be
        // dropped (dropSubTable and type TABLE) and may lose its definitions (dropDefinition), and
        // every one is added to sub_table_name for the area cleanup below.
        id = SqlQuery.queryRows(str2);

        String sub_table_name = "'11111'";
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                if (dropSubTable && TableMetaUtil.getTableType(id[i]).equalsIgnoreCase("TABLE")) {
                    str = " drop table  " + id[i];
                    strList.add(str);
                }

                if (dropDefinition) {
                    str = " delete xt_tables_define where table_name = '"
                            + id[i] + "'  ";
                    strList.add(str);

                    strList
                            .add(" delete xt_tables  where table_name = '"
                                    + id[i] + "' ");
                }

                sub_table_name += ",'" + id[i] + "'";
            }
        }

        str = "delete from xt_bill_area where table_name in ("
                + sub_table_name + ")";
        strList.add(str);

        // 删除相关子表的区域项目
        str2 = "select area_id from xt_bill_area where table_name in ("
                + sub_table_name + ")";
        // This lookup runs before the queued delete of the child areas, so it still returns their
        // area ids for the item delete.
        id = SqlQuery.queryRows(str2);

        String area_id = "'11111'";
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                area_id += ",'" + id[i] + "'";
            }
        }

        str = "delete  from xt_bill_area_item where area_id in (" + area_id
                + ")";
        strList.add(str);

        // 删除关联表
        str = "delete from xt_table_relation where main_delete_control = '1' and main_table_name = '"
                + tableLiteral + "'";
        // Only relation rows with main_delete_control = '1' are removed, which matches the child
        // tables followed above.
        strList.add(str);

        // 删除该表的计数
        {
            // A count belongs to this table when its list's table_names equals the name, or starts
            // with the name and a comma, as in sale_bill or sale_bill,sale_item.
            str2 = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and (xt_list.table_names = '"
                    + tableLiteral + "' or xt_list.table_names like '" + tableLike + ",%' escape '!')";

            id = SqlQuery.queryRows(str2);

            if (id != null) {
                for (int i = 0; i < id.length; i++) {
                    strList.add("delete xt_count   where id = '" + id[i] + "'");
                    strList.add("delete xt_count_group where count_id = '" + id[i] + "'");
                    strList.add("delete xt_count_target where count_id = '" + id[i] + "'");
                }
            }
        }

        // 删除计数相关的模块
        str2 = "select id from  xt_modul where display_bill_id in (select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and (xt_list.table_names = '"
                + tableLiteral + "' or xt_list.table_names like '" + tableLike + ",%' escape '!'))"
                + "and link_addr like '%count%'"
                ;
        // Count modules are those that display one of these counts and have count in link_addr.
        // Each is deleted, along with its menu rows unless skipMenuClear is set.
        id = SqlQuery.queryRows(str2);
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                strList.add("delete xt_modul   where id = '" + id[i] + "'");
                if (!skipMenuClear) {
                    // 删除计数相关的菜单
                    strList
                            .add("delete xt_menu_tree where modul_id = '" + id[i] + "'");
                }
            }
        }

        // Permissions are removed for modules that display any count of this table, any bill of
        // its areas, any list on it, or any collected batch bill.
        if (!skipMenuClear) {
            // 删除该表模块下的权限
            str2 = "select id from xt_qxz_qx where modul_id in\t\t\t "
                    + "(select id from  xt_modul where display_bill_id in"
                    + "\t\t\t (select xt_count.id from xt_count ,xt_list                 "
                    + "where xt_count.list_id = xt_list.id and (xt_list.table_names = '"
                    + tableLiteral
                    + "' or  xt_list.table_names like '"
                    + tableLike
                    + ",%' escape '!'   )          "
                    + " union                                "
                    + "select bill_id from xt_bill_area where table_name = '"
                    + tableLiteral
                    + "'   "
                    + " union  select id from xt_list where table_names = '"
                    + tableLiteral
                    + "' "
                    + "or table_names like '"
                    + tableLike
                    + ",%' escape '!'\t\t\t\t\t\t "
                    + " union select id from xt_batch_bill where id in (" + id_batch + ")))";

            id = SqlQuery.queryRows(str2);

            if (id != null) {
                for (int i = 0; i < id.length; i++) {
                    strList.add("delete xt_qxz_qx where id = '" + id[i] + "'");
                }
            }

            // 删除计数相关的菜单
            str2 = "select id from xt_menu_tree where modul_id in(select id from  xt_modul where display_bill_id in(select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names like '"
                    + tableLike
                    + ",%' escape '!')"
                    + "and link_addr like '%count%')"
                    ;
            // This second menu lookup matches only lists whose table_names starts with the name
            // and a comma, not an exact match.
            id = SqlQuery.queryRows(str2);
            if (id != null) {
                for (int i = 0; i < id.length; i++) {
                    strList
                            .add("delete xt_menu_tree   where id = '" + id[i] + "'");
                }
            }
        }

        // This is read before the script runs, while the menu rows still exist. It takes one menu
        // id of the deleted modules minus its last three characters, so 001002003 gives 001002;
        // with no such row, delFid stays empty.
        id = SqlQuery.queryRows("select top 1 substring(id,1,len(id)-3)  from xt_menu_tree where modul_id in (" + modul_id + ")");

        String delFid = "";
        if (id != null && id.length > 0) {
            delFid = id[0];
        }

        String[] strings = new String[strList.size()];
        strList.toArray(strings);

        // All queued statements run in list order: the table drop and definitions first, then
        // areas, bills, lists, batch bills, modules, menus, child tables, relations and counts.
        SqlUpdater.executeScript(strings);

        // The stored procedure is called only after the script, with the id prefix taken above.
        SqlUpdater.executeUpdate("exec del_no_user_father_menu '" + delFid + "'");

        // 刷新缓存
        CacheRefresher.refreshAllCaches();

        // 删除列表用户数据
        CacheRefresher.deleteListUserData(tableName);
    }
}
