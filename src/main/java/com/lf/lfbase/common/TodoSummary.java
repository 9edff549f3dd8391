/*
 * Builds a to-do summary for the session user. queryTodoItems reads the user's permission groups
 * from the session and selects the matching to-do definitions. It asks countItems for each
 * definition's row count and keeps the non-zero ones as five cells, followed by one grand total.
 * countItems assembles a count(*) query from the cached list configuration and the to-do's own
 * filter. buildSummaryHtml renders the flat array as an HTML table.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 待办事项汇总 —— 把当前用户权限组下所有待办定义扫一遍, 列出数量非零的项目
 */
public final class TodoSummary {

	/** 生成 "待办事项汇总表" HTML */
	public static String buildSummaryHtml(HttpServletRequest req) throws Exception {
		String s = "";
		String LN = "\r\n";
		// 每项5个字段(操作/行号/标题/事项/数量) 末尾 total
		String[] items = queryTodoItems(req, 0);
		String totalStr = "";
		if (items != null && items.length > 5) {
			totalStr = items[items.length - 1];
		}
		s += " <table width=100% class='list_table'  cellpadding='0' cellspacing='0' >" + LN;
		s += "      <tr> " + LN;
		s += "        <td class='list_title_td0' align='center' colspan='27' nowrap>   " + LN;
		s += "            <div class='list_div1'>待办事项汇总表</div>" + LN;
		s += "        </td>" + LN;
		s += "      </tr>" + LN;
		s += "      <tr>" + LN;
		s += "      </tr>" + LN;
		s += "          <td class='list_title_td1' align='right' colspan='27' >合计: " + totalStr + "  项</td>" + LN;
		s += "     <tr>" + LN;
		s += "\t\t\t<td class='list_title_td1' align='center' nowrap>操作</td>" + LN;
		s += "\t\t\t<td class='list_title_td1' align='center' nowrap>行号</td>" + LN;
		s += "\t\t\t<td class='list_title_td1' align='center' nowrap>标题</td>" + LN;
		s += "\t\t\t<td class='list_title_td1' align='center' nowrap>事项</td>" + LN;
		s += "\t\t\t<td class='list_title_td1' align='center' nowrap>数量</td>" + LN;
		s += "      </tr>" + LN;
		// (length - 1) / 5 counts the item groups: 16 cells give 3 rows. An empty array gives (0 -
		// 1) / 5 = 0 under Java integer division, so no rows are drawn.
		for (int i = 0; items != null && i < (items.length - 1) / 5; i++) {
			s += "      <tr>" + LN;
			s += "<td class='list_content_td0' align='center' >" + items[i * 5] + "&nbsp;</td>" + LN;
			s += "<td class='list_content_td0'  align='center' >" + items[i * 5 + 1] + "&nbsp;</td>" + LN;
			s += "<td class='list_content_td0'>" + items[i * 5 + 2] + "&nbsp;</td>" + LN;
			s += "<td class='list_content_td0'>" + items[i * 5 + 3] + "&nbsp;</td>" + LN;
			s += "<td class='list_content_td0'>" + items[i * 5 + 4] + "&nbsp;</td>" + LN;
			s += "      </tr>" + LN;
		}
		s += " </table>" + LN;
		return s;
	}

	/**
	 * 核心扫描逻辑: 取出本人权限组下所有 (xt_dbsx + view_table_type 匹配) 的待办项目 返回形如
	 * [href_view, idx, tableName, displayName, count, ..., total] (总长 = 5*N + 1)
	 * maxCount = 0 取 99999 项, > 0 只取前 N; 合计为 0 时返回空数组
	 */
	public static String[] queryTodoItems(HttpServletRequest req, int maxCount) throws Exception {
		int maxRows = 0;
		if (maxCount == 0) {
			maxRows = 99999;
		} else {
			maxRows = maxCount;
		}
		int idx = 1;
		ArrayList q = new ArrayList();
		UserLogin U1 = new UserLogin();
		U1.fillFromRow((String[]) req.getSession().getAttribute("userInfo"));
		String[] userQxz = (String[]) req.getSession().getAttribute("userQxz");
		// Without a permission-group array in the session, nothing is queried and an empty array
		// is returned.
		if (userQxz != null && userQxz.length >= 1) {
			// 拼权限字符串
			String sql = "";
			// Groups "A" and "B" give " c.qxz_id = 'A' or  c.qxz_id = 'B' or "; dropping the last
			// three characters removes the trailing "or ".
			for (int i = 0; i < userQxz.length; i++) {
				sql += " c.qxz_id = '" + userQxz[i] + "' or ";
			}
			sql.trim();
			String qxz = sql.substring(0, sql.length() - 3);
			sql = "select distinct a.id x0,a.table_name x1,a.display_name x2,a.filter x3,a.name x4,a.list_id x5, a.modul_id x6";
			sql += ",dbo.func_get_menu_id_by_table_name(table_name) x7 ,linkstr x8 from xt_dbsx a,xt_qxz_qx c where ";
			sql += " a.list_id in (select id from xt_list) and a.table_name in (select table_name from xt_tables)";
			sql += " and a.modul_id in (select id from xt_modul)";
			sql += " and  a.modul_id = c.modul_id and a.table_name  in  (";
			sql += " select name from view_table_type) ";
			sql += " and  ( " + qxz + " ) ";
			// 按表对应的菜单 id 排序
			sql += " order by dbo.func_get_menu_id_by_table_name(table_name) ";

			String[] dbsxRow = SqlQuery.queryRows(sql);

			int totalTodoCount = 0;
			String listTable = "";
			String listids = "";
			// Each result row spans 9 cells (x0 to x8). The shown item name comes from x4
			// (a.name), the list id from x5 and the module id from x6.
			for (int i = 0; dbsxRow != null && i < dbsxRow.length / 9; i++) {
				String modul_id = dbsxRow[i * 9 + 6];
				listids = dbsxRow[i * 9 + 5];
				listTable = dbsxRow[i * 9 + 1];
				String filter = dbsxRow[i * 9 + 3];
				String displayName = dbsxRow[i * 9 + 4];
				String linkstr = dbsxRow[i * 9 + 8];
				// 统计该项待办数量
				String qq = countItems(listids, filter, req);
				// A count of "0" adds nothing and does not advance the sequence number.
				if (!qq.equalsIgnoreCase("0")) {
					totalTodoCount += com.lf.lfbase.util.WebUtil.parseIntSafe(qq);
					String href = "";
					// A filter of exactly "1=1" links to the module list alone; any other filter
					// appends the row's linkstr.
					if (filter.trim().equalsIgnoreCase("1=1")) {
						href = "<a href='/emadmin/jsp/common/list.jsp?modul_id=" + modul_id
								+ "'>" + "查看</a>" ;
					} else {
						href = "<a href='/emadmin/jsp/common/list.jsp?modul_id=" + modul_id + linkstr.trim()
								+ "'>查看</a>";
					}
					String moduleName = TableMetaUtil.getTableName(listTable);
					q.add(href);
					q.add(Integer.toString(idx));
					idx++;
					q.add(moduleName);
					q.add(displayName);
					q.add(qq);
				}
				// idx is one past the last number handed out, so with maxCount 3 the loop stops
				// right after the third kept item.
				if (idx > maxRows) {
					break;
				}
			}
			// The total goes into one extra final cell. A zero total returns an empty array.
			if (totalTodoCount > 0) {
				String ts[] = new String[q.size() + 1];
				q.toArray(ts);
				ts[q.size()] = Integer.toString(totalTodoCount);
				return ts;
			}
			return new String[0];
		} else {
			return new String[0];
		}
	}

	/** 用 filter 拼出 select count(*) 语句并查询数量 */
	private static String countItems(String listid, String filter, HttpServletRequest req) throws Exception {
		// Returns the first cell of the count query. It returns "0" when there is no cached
		// config, when the config has no tables, when the list id is not the first table plus
		// "_list" (table "orders" needs "orders_list"), or when the query throws.
		String joinWhere = "";

		ListModel listCls = ConfigCache.getCached(listid) ;
		if (listCls != null) {
			if (listCls.tableNames.length == 0) {
				return "0";
			}
			if (!listid.toLowerCase().equalsIgnoreCase(listCls.tableNames[0].toLowerCase() + "_list")) {
				return "0";
			}
			// 多表连接条件
			String strJoin = TableDefinition.buildJoinClause(listCls.tableNames);
			if (!WebUtil.isBlank(strJoin))
				joinWhere += "  " + strJoin + " and  ";
			// 数据权限条件
			String modul_id = ModuleCache.getDisplayModulId(listCls.listId);
			String strQX = PermissionCheck.buildDataFilter(listCls.qxBmCols, listCls.qxRyCols,
					listCls.qxBmCodeFlags, listCls.qxRyCodeFlags, req, modul_id, listCls.tableNames[0]);
			if (!WebUtil.isBlank(strQX))
				joinWhere += "  " + strQX + " and  ";
			// 加载列表固定查询条件
			if (!WebUtil.isBlank(listCls.defaultFilter))
				joinWhere += "   " + listCls.defaultFilter + " and ";

			// 加载列表操作设定的查询条件
			if (!WebUtil.isBlank(filter))
				joinWhere += "   " + filter + " and ";

			// Each condition was appended with a trailing " and ". After trim the final "and" is
			// cut, so "a.x=b.y and   f=1 and " becomes "a.x=b.y and   f=1 ".
			joinWhere = joinWhere.trim();
			if (joinWhere.endsWith("and")) {
				joinWhere = joinWhere.substring(0, joinWhere.length() - 3);
			}
			String strTables = "";
			for (int i = 0; i < listCls.tableNames.length; i++) {
				strTables += listCls.tableNames[i] + ",";
			}
			strTables = strTables.substring(0, strTables.length() - 1);
			// 统计数量
			String sql = "select count(*) from " + strTables + "  ";
			if (!WebUtil.isBlank(joinWhere)) {
				sql += "where " + joinWhere;
			}
			// 读取数据
			String row[] = null;
			try {
				row = SqlQuery.queryRows(sql);
				return row[0];
			} catch (Exception e) {
				return "0";
			}
		} else {
			return "0";
		}
	}

}
