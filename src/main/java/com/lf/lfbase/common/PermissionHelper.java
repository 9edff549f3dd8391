/*
 * Builds the SQL for a configured list (ListModel), pages it, and renders the list page and its
 * search area. buildSelectSql and buildQuerySql share buildFrom and buildWhere, so the list rows
 * and the sum row always use the same joins and conditions. Every time the list SQL is built
 * through saveQuery it is also stored with SqlBackup, and the returned id is written into
 * model.linkTarget. Because of this, anything that reads linkTarget, such as the search form's
 * print and export buttons, must run after saveQuery or render for the same request. The page
 * methods first resolve the list from the current module with initList.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;

/**
 * 列表查询引擎：由列表定义（ListModel）生成查询语句，分页取数，并带上数据权限和主表关联条件。
 * <p>列表语句为 select top 100 percent 各列表项目 from 表连接 where 条件 order by 排序，
 * 条件依次为：默认过滤、启用控制、关键字、筛选模板、主表关联、数据权限。
 * 语句保存在 xt_sql_bak 中，其 id 放在 ListModel.linkTarget，打印和导出按 tempSqlId 读回。</p>
 */
public final class PermissionHelper {

    /**
     * 装入列表的当前页（start_page，缺省第 1 页）。
     * extraArgs 每行依次为行号和各列表项目的值（与 listItems 的顺序一致）。
     */
    public static Pager buildPage(ListModel model, HttpServletRequest request) throws Exception {
        // The pager keeps its own default page size unless the list defines a positive
        // rows-per-page value.
        Pager pager = new Pager();
        if (model.displayRowsPerPage > 0) pager.pageSize = model.displayRowsPerPage;
        pager.pageMultiplier = 1;
        pager.currentPage = WebUtil.parseIntSafe(request.getParameter("start_page"));
        // A missing, non-numeric or non-positive start_page falls back to page 1.
        if (pager.currentPage < 1) pager.currentPage = 1;
        // Saving the query here also refreshes model.linkTarget for this page, as a side effect of
        // building the page.
        String sql = saveQuery(model, request, pager.currentPage);
        String[][] page = SqlRunner.queryPage(sql, pager.currentPage, pager.pageSize);
        // The first row of the query result carries the total record count in its first cell. The
        // second row, when present, holds the flattened values of the current page.
        pager.totalCount = WebUtil.parseIntSafe(page[0][0]);
        pager.extraArgs = page.length > 1 ? page[1] : new String[0];
        return pager;
    }

    /**
     * 列表合计行的语句：一行，各列与 listItems 对应，不合计的列为空串
     */
    public static String buildQuerySql(ListModel model, HttpServletRequest request) throws Exception {
        // The WHERE clause is the same one the list uses, so the totals cover every filtered
        // record and not just the current page.
        return "select " + model.buildSumSelect() + " from " + buildFrom(model) + " where " + buildWhere(model, request);
    }

    /**
     * 列表的查询语句；withOrder 为 true 时带 order by
     */
    public static String buildSelectSql(ListModel model, HttpServletRequest request, boolean withOrder) throws Exception {
        // For example, items orders.code and customer.name give "orders.code c0,customer.name c1".
        String columns = "";
        for (int i = 0; i < model.listItems.size(); i++) {
            ListItem item = (ListItem) model.listItems.get(i);
            if (i > 0) columns += ",";
            // 别名避免不同表的同名列在分页的派生表中重复
            columns += item.tableName + "." + item.columnName + " c" + i;
        }
        // "top 100 percent" keeps the order by legal when this statement is wrapped as a derived
        // table for paging.
        String sql = "select top 100 percent " + columns + " from " + buildFrom(model) + " where " + buildWhere(model, request);
        if (withOrder) {
            String order = model.buildOrderSql();
            if (WebUtil.isBlank(order)) {
                // With no configured ordering, rows are sorted by the first table's key. For
                // example, tableNames[0]="orders" with a blank idColumnName gives "order by
                // orders.id".
                order = model.tableNames[0] + "." + (WebUtil.isBlank(model.idColumnName) ? "id" : model.idColumnName);
            }
            sql += " order by " + order;
        }
        return sql;
    }

    /**
     * 单表的数据权限条件：按该表的列表（表名_list）所设的部门、人员权限列，
     * 以当前模块（modul_id，或 _control_modul_id，都没有时为该列表的显示模块）的权限级别生成。
     * 表没有列表或列表未设权限列时为 1=1，结果不会为空。
     */
    public static String getListCondition(String table, HttpServletRequest request) throws Exception {
        // Returning "1=1" instead of an empty string lets callers append the result after "and"
        // without checking it.
        if (WebUtil.isBlank(table)) return "1=1";
        String listId = table.trim() + "_list";
        String[] found = SqlQuery.queryRows("select id from xt_list where id = ?", listId);
        // Only tables that have a list named table+"_list" in xt_list can carry data-permission
        // columns.
        if (found == null || found.length == 0) return "1=1";
        ListModel model = ConfigCache.getCached(listId);
        if (model.qxBmCols.length == 0 && model.qxRyCols.length == 0) return "1=1";
        String moduleId = request.getParameter("modul_id");
        if (WebUtil.isBlank(moduleId)) moduleId = request.getParameter("_control_modul_id");
        // The module id decides which permission level applies. The order tried is the request's
        // modul_id, then _control_modul_id, then the module that displays this list.
        if (WebUtil.isBlank(moduleId)) moduleId = ModuleCache.getDisplayModulId(listId);
        String filter = PermissionCheck.buildDataFilter(model.qxBmCols, model.qxRyCols, model.qxBmCodeFlags,
                model.qxRyCodeFlags, request, moduleId, table.trim());
        // A blank filter from PermissionCheck is turned back into "1=1", which keeps the
        // no-empty-result rule.
        return WebUtil.isBlank(filter) ? "1=1" : filter;
    }

    /**
     * 主表关联条件：请求带有主表参数（_mainCN、_mainID）时，只取与该主表记录关联的记录
     * （按 xt_table_relation 中子表的关联列），否则为 1=1
     */
    public static String getRelationCondition(String table, HttpServletRequest request) throws Exception {
        // The main-table reference is read from the request here, while buildWhere takes it from
        // the list model. Both then use the same lookup in buildRelationCondition.
        return buildRelationCondition(MainRecordRef.fromRequest(request, table), table);
    }

    /**
     * 列表的查询区（按钮、关键字、热点、高级筛选和脚本）
     */
    public static String buildHtmlForm(HttpServletRequest request) throws Exception {
        // This variant renders only the search area, so it must call saveQuery itself. Otherwise
        // linkTarget would not hold this request's SQL.
        ListModel model = initList("normal", request);
        // 按钮上的打印、导出链接要带上本次查询
        saveQuery(model, request, Math.max(1, WebUtil.parseIntSafe(request.getParameter("start_page"))));
        return model.buildSearchForm(request);
    }

    /**
     * 列表页：[0] 为查询区，[1] 为列表内容
     */
    public static String[] getExportSql(HttpServletRequest request) throws Exception {
        return buildListPage("normal", request);
    }

    /**
     * 复制选择列表页（行链接为复制新增）：[0] 为查询区，[1] 为列表内容
     */
    public static String[] getCopySql(HttpServletRequest request) throws Exception {
        return buildListPage("copy", request);
    }

    /**
     * The mode is passed through to initList and ListModel.init. "copy" makes initList switch to
     * the copy rule's source list.
     */
    private static String[] buildListPage(String mode, HttpServletRequest request) throws Exception {
        ListModel model = initList(mode, request);
        String[] result = new String[2];
        // 先生成列表内容，查询区的按钮才带有本次查询的 tempSqlId
        result[1] = model.render(request);
        result[0] = model.buildSearchForm(request);
        return result;
    }

    // 取当前模块对应的列表并初始化
    private static ListModel initList(String mode, HttpServletRequest request) throws Exception {
        // The module name doubles as the list id, unless a copy rule replaces it below.
        String listId = ModuleCache.getModuleName(request);
        // 复制选择：模块显示的是复制规则（xt_bill_copy），列出规则的源列表中符合源过滤条件的单据
        FormDefinition copyRule = mode.equals("copy") ? BillRules.getBillByKey(listId) : null;
        // In copy mode, if the module key matches a copy rule, the rule's form id names the list
        // to show. If there is no rule, the module's own list is used.
        if (copyRule != null) listId = copyRule.formId;
        ListModel model = ConfigCache.getOrCreate(listId);
        // The copy rule's filter overwrites the list's defaultFilter, and buildWhere then applies
        // it as the default filter.
        if (copyRule != null && !WebUtil.isBlank(copyRule.filterClause)) model.defaultFilter = copyRule.filterClause;
        String modulId = request.getParameter("modul_id");
        if (WebUtil.isBlank(modulId)) modulId = request.getParameter("_control_modul_id");
        MenuItem module = ModuleCache.getModule(modulId);
        String href = "";
        if (module != null) href = module.hrefUrl;
        // The module's href is empty when no module matches the id. init still runs, with an empty
        // link base.
        model.init(mode, "", href, modulId, request);
        return model;
    }

    // 生成列表语句并保存，id 记入 linkTarget
    private static String saveQuery(ListModel model, HttpServletRequest request, int currentPage) throws Exception {
        // The saved SQL always includes the order by, so reading it back reproduces the on-screen
        // ordering.
        String sql = buildSelectSql(model, request, true);
        // The current page number is saved with the SQL.
        model.linkTarget = SqlBackup.saveSqlBackup(sql, String.valueOf(currentPage));
        return sql;
    }

    private static String buildFrom(ListModel model) throws Exception {
        // The join is derived from the list's module and all of its tables. tableNames[0] is
        // treated as the main table everywhere in this class.
        return TableDefinition.buildJoinCondition(model.listModul, model.tableNames);
    }

    private static String buildWhere(ListModel model, HttpServletRequest request) throws Exception {
        // Every optional condition below is appended as " and (...)" after the fixed " 1=1 ", so
        // any subset of them still gives valid SQL.
        String mainTable = model.tableNames[0];
        String where = " 1=1 ";
        // 默认过滤（含出口过滤）
        if (!WebUtil.isBlank(model.defaultFilter)) {
            where += " and (" + model.defaultFilter + ") ";
        }
        // 启用控制
        if (model.enabledControl != null && model.enabledControl.equalsIgnoreCase("1")) {
            where += " and " + mainTable + ".enabled='1' ";
        }
        // 关键字：每个词须出现在某一关键字字段中
        String[] words = WebUtil.splitWhitespace(WebUtil.nullToEmpty(model.keyword));
        // With no keyword fields configured, the loop does not run and the keyword is ignored. For
        // example, "ab cd" over fields k1 and k2 gives "and (k1 like '%ab%' or k2 like '%ab%') and
        // (k1 like '%cd%' or k2 like '%cd%')".
        for (int i = 0; i < words.length && model.keywordItems.length > 0; i++) {
            if (WebUtil.isBlank(words[i])) continue;
            String part = "";
            for (int j = 0; j < model.keywordItems.length; j++) {
                if (j > 0) part += " or ";
                // Each word is trimmed and passed through escapeSqlQuote before being embedded in
                // the like pattern.
                part += model.keywordItems[j].keyword + " like '%" + WebUtil.escapeSqlQuote(words[i].trim()) + "%'";
            }
            where += " and (" + part + ") ";
        }
        // 筛选模板
        if (model.filterTemplate != null) {
            // The filter template builds its clause for the logged-in user, so user-dependent
            // template values resolve per request.
            String filter = model.filterTemplate.buildWhereClause(UserLogin.currentUser(request));
            if (!WebUtil.isBlank(filter)) where += " and (" + filter + ") ";
        }
        // 主表关联
        where += " and " + buildRelationCondition(model.getMainRef(), mainTable);
        // 数据权限
        where += " and " + PermissionCheck.buildDataFilter(model.qxBmCols, model.qxRyCols, model.qxBmCodeFlags,
                model.qxRyCodeFlags, request, model.modulId, mainTable);
        // The data-permission filter is appended without a blank check, unlike getListCondition,
        // so the clause relies on PermissionCheck returning a usable condition.
        return where;
    }

    private static String buildRelationCondition(MainRecordRef ref, String table) throws Exception {
        // A reference missing either the main table or the record id means no master/detail
        // restriction.
        if (ref == null || WebUtil.isBlank(ref.mainTable) || WebUtil.isBlank(ref.mainId)) return "1=1";
        String column = MasterSubLinkCache.findForeignKey(ref.mainTable, table);
        // If xt_table_relation defines no link column from the main table to this table, the
        // condition stays open ("1=1").
        if (WebUtil.isBlank(column)) return "1=1";
        // For example, table "order_line", column "order_id" and main id "A1" give
        // "order_line.order_id='A1'".
        return table + "." + column + "='" + WebUtil.escapeSqlQuote(ref.mainId) + "'";
    }
}
