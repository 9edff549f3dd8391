/*
 * Stores and reads saved filter schemes (favourites) for a list in table xt_list_filter_scheme and
 * renders them as HTML controls. listSchemes gathers the schemes a user may see, applies that
 * user's per-scheme settings (hidden flag, display place, order) on top, and sorts the result by
 * display place and then row index. buildSchemeSelect and buildHotLinks read such a list from a
 * ListModel's schemes and emit a drop-down and a hot-link menu, split by whether displayPlace is
 * "0". save writes one scheme by deleting and reinserting its row, and findInList refreshes a
 * listed scheme's default value from the database before returning it. All SQL is built as text,
 * with values passed through WebUtil.escapeSqlQuote.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;
import java.util.Collections;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 收藏夹
 *
 */
final public class FilterScheme implements Comparable
{

	public String schemeId;// 收藏夹的id, 收藏夹的唯一标识也是表的标识

	public String templateId;// 收藏夹关联的条件模板的ID

	public String defaultValue = "";// 缺省值

	public String title;// 收藏夹的名称

	public String displayPlace;// 显示地点：0表示热点搜索

	/**
	 * Recomputed by save as the user's highest row index plus one, and overwritten from the user's
	 * own setting in listSchemes.
	 */
	public int rowIndex;// 排序号

	public String isSysDefault = "0";// 1表示系统缺省方案

	public String type = "1";// 方案类型

	public String userId = "";// 创建人的id

	public String listId = "";// 列表ID

	/**
	 * Filled in listSchemes from the matching UserFaceSetting's hidden flag; both HTML builders
	 * skip schemes where it is "1".
	 */
	public String isShared = "0";// 为1时不显示，取自用户的方案设置

	public static FilterScheme loadById(final String schemeId) throws Exception
	{
		// The query returns one flat array of column values for the single matching row, read by
		// position below.
		final String[] rows =
				SqlQuery
						.queryRows(" select id,template_id,default_value,title,display_place,row_index,"
								+
								"is_sys_default,type,yh_id,is_share,list_id from xt_list_filter_scheme where id = '"
								+ WebUtil.escapeSqlQuote(schemeId) + "'");
		if (rows == null || rows.length == 0)
			return null;
		final FilterScheme t = new FilterScheme();
		t.schemeId = rows[0];
		t.templateId = rows[1];
		t.defaultValue = rows[2];
		t.title = rows[3];
		t.displayPlace = rows[4];
		// Index 9 (is_share) is not copied, so isShared keeps its default "0".
		t.rowIndex = WebUtil.parseIntSafe(rows[5]);
		t.isSysDefault = rows[6];
		t.type = rows[7];
		t.userId = rows[8];
		t.listId = rows[10];
		return t;
	}

	/**
	 * 保存收藏夹，返回收藏夹的id
	 **/
	public final String save(final String _listID, final String _isShare)
			throws Exception
	{
		// A new scheme gets a freshly generated id, which is also the return value.
		if (WebUtil.isBlank(schemeId))
			schemeId = WebUtil.generateSerialId();
		int maxRowIndex = 0;
		final String[] rows =
				SqlQuery.queryRows("select max(row_index) from xt_list_filter_scheme "
						+ "where yh_id = '" + WebUtil.escapeSqlQuote(userId) + "' "
						+ "and list_id = '" + WebUtil.escapeSqlQuote(_listID) + "'");
		// With no prior row the scheme starts at 1; otherwise it goes after the user's last one on
		// this list, e.g. max 4 gives 5. A scheme that is saved again is also moved to the end.
		if (rows != null && rows.length > 0)
		{
			maxRowIndex = WebUtil.parseIntSafe(rows[0]);
			rowIndex = maxRowIndex + 1;
		} else
			rowIndex = 1;
		// Delete and insert go in one statement batch separated by a line break, so saving an
		// existing id replaces its row rather than duplicating it.
		String sql = "delete xt_list_filter_scheme where "
				+ "id = '" + WebUtil.escapeSqlQuote(schemeId) + "' \r\n";
		sql = sql
				+ "insert xt_list_filter_scheme "
				+
				"(id,list_id,yh_id,type,template_id,default_value,title,is_share,display_place,row_index,is_sys_default)"
				+
				"values ("
				+ "'" + WebUtil.escapeSqlQuote(schemeId) + "','"
				+ WebUtil.escapeSqlQuote(_listID) + "','"
				+ WebUtil.escapeSqlQuote(userId) + "',"
				+ "'" + WebUtil.escapeSqlQuote(type) + "','"
				+ WebUtil.escapeSqlQuote(templateId)
				+ "','" + WebUtil.escapeSqlQuote(defaultValue)
				+ "','" + WebUtil.escapeSqlQuote(title) + "',"
				+ "'" + WebUtil.escapeSqlQuote(_isShare) + "','"
				+ WebUtil.escapeSqlQuote(displayPlace) + "',"
				+ "'" + rowIndex + "','" + WebUtil.escapeSqlQuote(isSysDefault) + "'"
				+ ")";

		SqlUpdater.executeUpdate(sql);
		return schemeId;

	}

	/*
	 * 装载数据，供后继使用
	 */
	private void loadDefaultValue() throws Exception
	{
		// Rereads only default_value for the current schemeId and falls back to "" when no row
		// exists.
		final String[] rows =
				SqlQuery.queryRows("select default_value from xt_list_filter_scheme "
						+ "where id = '" + WebUtil.escapeSqlQuote(schemeId) + "'");
		if (rows == null || rows.length <= 0)
			defaultValue = "";
		else
			defaultValue = rows[0];
	}

	public FilterScheme()
	{
	}

	public FilterScheme(
			final String id,
			final String templateId,
			final String title,
			final String displayPlace,
			final String rowIndex,
			final String isSysDefault,
			final String type,
			final String userId)
	{
		this.schemeId = id;
		this.templateId = templateId;
		this.title = title;
		this.displayPlace = displayPlace;
		// Takes rowIndex as text because listSchemes passes raw query columns.
		this.rowIndex = WebUtil.parseIntSafe(rowIndex);
		this.isSysDefault = isSysDefault;
		// A system default scheme gets an empty title; isSysDefault must not be null here.
		if (this.isSysDefault.equalsIgnoreCase("1"))
			this.title = "";
		this.type = type;
		this.userId = userId;
	}

	/*
	 * 查看某一项是不是在列表里出现 如果是则将返回对象
	 */
	public static FilterScheme findInList(
			final ArrayList list,
			final String schemeId) throws Exception
	{
		for (int i = 0; i < list.size(); i++)
		{
			// Matches ids ignoring case and returns the first hit, after reloading its default
			// value from the database; the object in the list is changed in place.
			if (((FilterScheme) list.get(i)).schemeId
					.equalsIgnoreCase(schemeId))
			{
				final FilterScheme afs = (FilterScheme) list.get(i);
				afs.loadDefaultValue();
				return afs;
			}
		}
		return null;
	}

	/**
	 * 生成收藏夹下拉框
	 */
	public static String buildSchemeSelect(final ListModel listDef)
			throws Exception
	{

		String s = "";
		// Choosing an option navigates the page to that option's value, so each value is a full
		// URL.
		s +=
				"<select name=scheme_scj onchange=\"javascript:location.href=this.options[selectedIndex].value\">";
		s += "<option>选择收藏方案</option>";
		final String strListUrl = listDef.buildFilterUrl();
		for (int i = 0; i < listDef.schemes.size(); i++)
		{
			final FilterScheme afs = (FilterScheme) listDef.schemes.get(i);
			// 系统缺省方案、热点方案与不显示的方案不列在其中
			if (afs.isSysDefault.equalsIgnoreCase("1")
					|| afs.displayPlace.equalsIgnoreCase("0")
					|| afs.isShared.equalsIgnoreCase("1"))
				continue;
			final String strTarget = strListUrl + "&schemeid=" + afs.schemeId;
			s +=
					"<option value=\"" + strTarget + "\">" + escapeHtml(afs.title)
							+ "</option>";
		}
		// The last option always leads to the plain list URL, labelled as favourites maintenance.
		final String strCfgUrl = listDef.buildListUrl();
		s +=
				"<option value=\"" + strCfgUrl + "\">"
						+ "收藏夹维护</option>";
		s += "  </select> ";
		return s;
	}

	/**
	 * 根据ListDefinition的设置生成热点搜索部分控件
	 */
	public static String buildHotLinks(
			final ListModel listDef,
			final String strCfgUrl) throws Exception
	{
		String s = "";

		// 生成可用的热点
		s += "<ul id=\"list_hotlink_seatch\">";
		if (listDef.listModul != null)// 对统计计算的条件
		{
			s += "<li>" + listDef.listModul.html + "</li>";
			// A modulId ending in "countModul" gets the statistics submit button; any other gets
			// the search button.
			if (listDef.modulId.endsWith("countModul"))
				s +=
						"&nbsp;&nbsp;"
								+ "<input type=\"button\" onClick=\"formCountSearchsubmit()\" value=\"开始统计\"> ";
			else
				s +=
						"&nbsp;&nbsp;"
								+ "<input type=\"button\" onClick=\"formSearchsubmit()\" value=\"开始搜索\"> ";
		}

		// 分组定义，用于给方案着色
		final ArrayList qruj =
				WarnDefineCache.getQryjDefines(listDef.listId);

		// The links always start with an "all" item pointing at strCfgUrl, so strLinks is never
		// blank and the heading below is always added.
		String strLinks =
				"<li><a href='#'"
						+ "onClick=\'window.location=\""
						+ strCfgUrl + "\"\'  "
						+ "class=\"bill_list_menu_link\">全部</a> " + "</li>";
		String strTarget = null;
		final String strListUrl = listDef.buildFilterUrl();
		for (int i = 0; i < listDef.schemes.size(); i++)
		{
			final FilterScheme afs = (FilterScheme) listDef.schemes.get(i);
			// Only hot-link schemes (displayPlace "0") that the user has not hidden are listed.
			if (!afs.displayPlace.equalsIgnoreCase("0"))
				continue;
			if (afs.isShared.equalsIgnoreCase("1"))
				continue;
			// 如果方案有着色，则显示颜色
			String strItem = "";
			FilterGroup fgf = null;
			// A matching group definition adds a colour swatch before the title.
			if ((fgf = FilterGroupMatcher.findDefineByType(qruj, afs)) != null)
				strItem += "<span style=\"background-color:" + fgf.color
						+ ";\">&nbsp;&nbsp;&nbsp;&nbsp;</span>&nbsp;";
			strItem += escapeHtml(afs.title);
			strTarget = strListUrl + "&schemeid=" + afs.schemeId;
			strLinks +=
					"<li><a href='" + strTarget + "' "
							+ "class=\"bill_list_menu_link\">"
							+ strItem + "</a>"
							+ "</li>";
		}
		// 有热点链接时加上标题
		if (!WebUtil.isBlank(strLinks))
		{
			s =
					s
							+ "<li id=\"list_hotlink_seatch_01\">热点搜索："
							+ "</li>"
							+ strLinks;
		}
		s += "</ul>" + "\r\n";
		return s;
	}

	static public ArrayList listSchemes(
			final String userId,
			final String listId) throws Exception
	{
		final ArrayList list = new ArrayList();
		// A blank user or list id yields an empty list without querying.
		if (WebUtil.isBlank(userId) || WebUtil.isBlank(listId))
			return list;
		final String[] rows =
				SqlQuery
						.queryRows("select id, template_id,title,display_place, "
								+ "row_index ,is_sys_default,type,yh_id  from xt_list_filter_scheme "
								+ "where ( type = '1' or is_share = '1' or yh_id = '"
								+ WebUtil.escapeSqlQuote(userId)
								+ "' ) and list_id = '" + WebUtil.escapeSqlQuote(listId) + "'");
		if (rows == null)
			return list;
		// Each scheme takes eight consecutive values, e.g. 16 values give 2 schemes; a trailing
		// partial group is dropped.
		for (int i = 0; i < rows.length / 8; i++)
		{
			list.add(new FilterScheme(
					rows[i * 8],
					rows[i * 8 + 1],
					rows[i * 8 + 2],
					rows[i * 8 + 3],
					rows[i * 8 + 4],
					rows[i * 8 + 5],
					rows[i * 8 + 6],
					rows[i * 8 + 7]));
		}
		if (list.size() == 0)
			return list;// 没有任何收藏项目
		// 注意先处理FilterScheme.rowindex是防止使用相同的排序
		ArrayList hidden = UserFaceSetting.listForUser(userId, listId);
		int rowIndex = 0;
		// The user's highest saved row index is added to every scheme, e.g. max 7 turns row 2 into
		// 9, so unconfigured schemes sort after those the user has ordered.
		if (hidden.size() > 0)
		{
			for (int i = 0; i < hidden.size(); i++)
				if (((UserFaceSetting) hidden.get(i)).rowIndex > rowIndex)
					rowIndex = ((UserFaceSetting) hidden.get(i)).rowIndex;
			// 先统一加rowindex,避免冲突
			for (int i = 0; i < list.size(); i++)
				((FilterScheme) list.get(i)).rowIndex += rowIndex;
			// 后再覆盖用户的设置
			int iX = -1;
			for (int i = 0; i < hidden.size(); i++)
				for (int j = 0; j < list.size(); j++)
				{
					iX = j;
					// Schemes with a matching user setting then take that setting's hidden flag,
					// display place and row index.
					if (((UserFaceSetting) hidden.get(i)).schemeId
							.equalsIgnoreCase(((FilterScheme) list.get(iX)).schemeId))
					{
						((FilterScheme) list.get(iX))
								.isShared = ((UserFaceSetting) hidden.get(i)).hidden;
						((FilterScheme) list.get(iX)).displayPlace = ((UserFaceSetting) hidden
								.get(i)).displayPlace;
						((FilterScheme) list.get(iX))
								.rowIndex = ((UserFaceSetting) hidden.get(i)).rowIndex;
					}
				}
		}
		Collections.sort(list);
		return list;
	}

	private static String escapeHtml(final String v)
	{
		// Escapes the five HTML-special characters; null passes through as null.
		if (v == null)
			return null;
		final StringBuffer sb = new StringBuffer(v.length());
		for (int i = 0; i < v.length(); i++)
		{
			final char c = v.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\'')
				sb.append("&#39;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public int compareTo(final Object obj)
	{
		final FilterScheme another = (FilterScheme) obj;
		// Equal display places (ignoring case) order by row index ascending; otherwise the display
		// places are compared case-sensitively, and neither may be null.
		if (this.displayPlace.equalsIgnoreCase(another.displayPlace))
		{
			return this.rowIndex - another.rowIndex;
		} else
		{
			return this.displayPlace.compareTo(another.displayPlace);
		}
	}
}
