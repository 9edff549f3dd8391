/*
 * Backs a page that lists business table types as checkbox rows and drops the checked ones.
 * buildTableCheckboxRows numbers rows from 0 and names their inputs mid_i and delete_define_i.
 * applySelectedMids reads those same names for i below the count posted in parameter lc, so the
 * form must post lc matching the row count. All caches are refreshed once, after every drop.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

// 表类型辅助：删除选中表类型对应业务表、构建表类型的复选框 HTML、统计记录数。
public final class TableTypeHelper {

	// 按请求参数删除选中的表
	public static void applySelectedMids(HttpServletRequest request) throws Exception, SQLException {
		int count;
		String midName;
		boolean dropData;

		if (WebUtil.isBlank(request.getParameter("lc")))
		{
			return;
		}
		// A non-numeric lc throws NumberFormatException before anything is dropped.
		count = Integer.parseInt(request.getParameter("lc"));

		for (int i = 0; i < count; i++)
		{
			if (!WebUtil.isBlank(request.getParameter("mid" + "_" + i)))
			{
				midName = request.getParameter("mid" + "_" + i);

				// Table data is dropped only when the row's select posts "1"; the other drop flags
				// are fixed.
				if ("1".equalsIgnoreCase(request.getParameter("delete_define" + "_" + i)))
					dropData = true;
				else
					dropData = false;

				BillTableDropper.dropBillTables(midName, true, true, dropData, false);

			}
		}
		CacheRefresher.refreshAllCaches();
	}

	// 生成表类型复选框 HTML 行
	public static String buildTableCheckboxRows(HttpServletRequest request) throws Exception, SQLException {
		String html = "";

		String cmd = "select table_name,display_name,table_type from view_yw_table_type order by table_name";
		String[] table_defines = SqlQuery.queryRows(cmd);

		// Options come as flat value/label pairs and feed each row's select.
		String[] options = OptionService.getOptionsForUser("010", request);
		// View rows come back flat, three values per row: name, display name and type.
		for (int i = 0; i < table_defines.length / 3; i++)
		{
			html += "   <tr>" + "\r\n";
			html += "    <td align=\"center\">" + Integer.toString(i) + "&nbsp;</td>" + "\r\n";
			html += "<td><input type=\"checkbox\" name=\"" + "mid" + "_" + Integer.toString(i) + "\" value=\"" + table_defines[i * 3] + "\"  >" + table_defines[i * 3 + 1] + "</td>" + "\r\n";

			html += "    <td  width=\"20%\" > ";
			html += table_defines[i * 3] + "\r\n";
			html += "    </td>";

			html += "    <td>";
			html += buildSelectOptions(options, "delete_define" + "_" + Integer.toString(i), "1") + "\r\n";
			html += "    </td>";

			html += "  </tr>" + "\r\n";

		}

		return html;
	}

	// 统计表类型数量
	public static String countTableTypes() throws Exception, SQLException {
		String cmd = "select count(*) from view_yw_table_type ";
		String[] avalue = SqlQuery.queryRows(cmd);
		// Returns the first value of the count as text.
		return avalue[0];

	}

	// 构建 select 下拉
	private static String buildSelectOptions(String[] items, String name, String defaultItem) {
		String lineSep = "\r\n";
		// With fewer than two items no select is built; an odd trailing item is ignored.
		if ((items == null) || (items.length < 2))
			return "";

		String re = "<select name=\"" + name + "\"> " + lineSep;
		for (int i = 0; i < items.length / 2; i++)
			if ((defaultItem != null) && (items[i * 2].equalsIgnoreCase(defaultItem)))
				re += "\t     <option value=\"" + items[(i * 2)] + "\"  selected>" + items[i * 2 + 1] + "</option>" + lineSep;
			else {
				re += "\t     <option value=\"" + items[(i * 2)] + "\"  >" + items[i * 2 + 1] + "</option>" + lineSep;
			}
		re = re + "</select>" + lineSep;
		return re;
	}


}
