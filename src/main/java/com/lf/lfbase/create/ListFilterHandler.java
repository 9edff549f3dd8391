/*
 * Saves per-list query settings submitted in an HTTP request to xt_list_filter_item and xt_list,
 * and reads the defaults back. Both save methods build SQL text, then replace and run a named
 * script through SpecialDbScripts (delete by name, save, run), so the change is kept as a script
 * as well as applied. saveListFilter first checks the submitted condition by running it against
 * the list's own select SQL. getDefaultItems reads what saveDefaultItems stored and renders it
 * through the list model.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.ConfigCache;
import com.lf.lfbase.common.ListModel;
import com.lf.lfbase.common.MenuItem;
import com.lf.lfbase.common.ModuleCache;
import com.lf.lfbase.common.PermissionHelper;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles list filter (conditional query) persistence and default items.
 */
public final class ListFilterHandler {

    /**
     * Save a custom list filter (conditional query item) to the database.
     */
    public static void saveListFilter(HttpServletRequest request) throws Exception {
        String super_table = request.getParameter("id");
        String sql = null;

        ListModel listm = ConfigCache.getOrCreate(super_table);
        String curr_modul = request.getParameter("modul_id");
        MenuItem mi = ModuleCache.getModule(curr_modul);
        String moduleHrefUrl = "";
        if (mi != null) moduleHrefUrl = mi.hrefUrl;
        // The list model must be initialised with the current module's URL, module id and request
        // before buildSelectSql can produce the list's query.
        listm.init("", "", moduleHrefUrl, curr_modul, request);

        String item_tille = request.getParameter("xxbt");
        String default_filter = request.getParameter("default_filter");
        boolean b_success = true;
        String sql_test = PermissionHelper.buildSelectSql(listm, request, true);
        // Validation relies on the generated SQL containing "order": the text before its first
        // occurrence gets " and " plus the filter appended, so it must end inside a WHERE clause,
        // and any failure running it becomes the invalid-filter exception.
        int i_order_index = sql_test.indexOf("order");
        String substr1 = sql_test.substring(0, i_order_index);
        String sql_test2 = substr1 + " and " + default_filter;
        try {
            SqlQuery.queryRowsOrThrow(sql_test2);
        } catch (Exception ex) {
            b_success = false;
        }
        if (b_success == false) {
            throw new Exception("你录入的筛选条件不合法！");
        } else {
            PinyinInitials pinyinInitials = new PinyinInitials();
            // For list "t1" and a title whose initials come out as "ab", item_name is "t1ab" and
            // filter_id is "t1_xtxt_t1ab", so the list id appears twice in the id.
            String item_name = super_table + pinyinInitials.convertToInitials(item_tille);
            String filter_id = super_table + "_xtxt_" + item_name;
            String row_index = "100000";
            String delete_sql = " delete xt_list_filter_item where id = '" + WebUtil.escapeSqlQuote(filter_id) + "' \r\n";
            sql = delete_sql;
            sql = sql + "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name,";
            sql = sql + " table_col_name,item_title,item_date_format,";
            sql = sql + " item_popup_item_name,item_popup_value_index,";
            sql = sql + " item_option_id,item_popup_id,default_filter)values('" + WebUtil.escapeSqlQuote(filter_id) + "','" + WebUtil.escapeSqlQuote(super_table) + "','";
            sql = sql + row_index + "','" + WebUtil.escapeSqlQuote(item_name) + "','table_name','table_col_name','";
            sql = sql + WebUtil.escapeSqlQuote(item_tille) + "','1'";
            sql = sql + ",'','','','','" + WebUtil.escapeSqlQuote(default_filter) + "')";
            // The script name adds the raw title to the filter id, so two titles with the same
            // initials get separate scripts but both delete and rewrite the same filter row.
            String event_id = filter_id + item_tille;
            SpecialDbScripts.deleteScriptByName(event_id);
            SpecialDbScripts.saveScript(event_id, event_id, delete_sql, sql);
            SpecialDbScripts.runScriptsByName(event_id);
        }
    }

    /**
     * Save default items (系统默认值设置) for a list.
     */
    public static void saveDefaultItems(HttpServletRequest request) throws Exception {
        String super_table = request.getParameter("id");
        String sql = null;

        String item_index[] = request.getParameterValues("selectitem");
        if (item_index == null || item_index.length == 0) {
            throw new Exception("你没有选择默认项目!");
        } else {
            // 把一个字符串数组放到一个数据库select字段串中，在更新select类型
            // 字段时有用
            String item_str = "";
            // For selections ["a","b"] the loop builds ",a,b" and substring(1) drops the leading
            // comma, giving "a,b"; an empty selection never gets here because it is rejected
            // above.
            for (int i = 0; i < item_index.length; i++) {
                item_str = item_str + "," + item_index[i];
            }
            item_str = item_str.substring(1);
            String[] list_titles = SqlQuery.queryRows("select list_title from xt_list where id = '" + WebUtil.escapeSqlQuote(super_table) + "'");
            String list_name = "";
            // list_name is set only when exactly one xt_list row matches; otherwise the script is
            // saved with an empty name.
            if (list_titles.length == 1) {
                list_name = list_titles[0] + "[系统默认值设置]";
            }
            sql = "update xt_list set default_items = '" + WebUtil.escapeSqlQuote(item_str) + "' where id = '" + WebUtil.escapeSqlQuote(super_table) + "'";
            String filter_string = "";
            String event_id = super_table + "_default_set";
            SpecialDbScripts.deleteScriptByName(event_id);
            SpecialDbScripts.saveScript(event_id, list_name, filter_string, sql);
            SpecialDbScripts.runScriptsByName(event_id);
        }
    }

    /**
     * Returns the item selection for the list, built from its stored default items.
     */
    public static String getDefaultItems(HttpServletRequest request) throws Exception {
        String super_table = request.getParameter("id");
        ListModel objM = ConfigCache.getOrCreate(super_table);
        String sql = "select default_items from xt_list where id = '" + WebUtil.escapeSqlQuote(super_table) + "'";
        String[] default_items = SqlQuery.queryRows(sql);
        String[] selected_items = new String[0];
        // Any row count other than one leaves selected_items empty, so buildSelectTable gets no
        // preselection; a stored value is split on commas, which reverses the join in
        // saveDefaultItems.
        if (default_items.length == 1) {
            selected_items = WebUtil.splitTrimmed(default_items[0], ",");
        }
        String html = objM.buildSelectTable(selected_items);
        return html;
    }
}
