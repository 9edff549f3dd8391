/*
 * Loads the rows of xt_table_other_relation into a shared list of TableRelationInfo objects and
 * uses them from bill detail pages, list pages and delete checks. Every reader reloads the list on
 * each call unless BillSettings.enabledFlag is "1", and in that case it loads only while the list
 * is empty. The link builders match each relation's column against the current record and emit one
 * detail link per non-blank match. checkNotReferenced queries each related target table and throws
 * if the value still appears there, which stops the delete.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 处理表间对象关系
 * 
 */
public final class TableRelationCache {
	/**
	 * The list is always replaced as a whole and never changed in place, so a reader that copied
	 * the reference keeps a consistent list.
	 */
	private static volatile ArrayList relations = new ArrayList();

	public static void clearCache() {
		// An empty list makes the next reader reload, even when caching is on, because readers
		// reload when size() is 0.
		relations = new ArrayList();
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped a second time.
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private static void loadRelations() throws Exception {
		ArrayList loaded = new ArrayList();
		String sql = " select * from xt_table_other_relation ";
		String[] plain = null;
		TableRelationInfo entry;
		String[] row = new String[8];
		int i, j;
		plain = SqlQuery.queryRows(sql);
		int rowCount;
		// The query result is one flat array with eight values per row, so 24 values give 3 rows;
		// values left over from a partial row are ignored.
		rowCount = plain.length / 8;
		for (i = 0; i < rowCount; i++) {
			// The same row buffer is reused for every row before it is handed to load.
			for (j = 0; j < 8; j++)
				row[j] = plain[i * 8 + j];
			entry = new TableRelationInfo();
			entry.load(row);
			loaded.add(entry);
		}
		// The new list is published only after every row is loaded, so readers never see a
		// half-filled list.
		relations = loaded;
		return;
	}

	public static ArrayList getRelations() throws Exception {
		// A flag of "1" turns caching on; any other value reloads on every call. An empty relation
		// table also reloads on every call even with caching on.
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1"))
			loadRelations();
		else if (relations.size() == 0)
			loadRelations();
		return relations;
	}

	// 在详情页面，显示与这条记录有关系的记录快捷访问连接
	public static String buildRelationLinks(BillTemplate bill) throws Exception {
		String html = "";
		TableRelationInfo entry;
		int i, j;
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1"))
			loadRelations();
		else if (relations.size() == 0)
			loadRelations();
		String value = "";
		ArrayList list = relations;
		for (i = 0; list != null && i < list.size(); i++) {
			entry = (TableRelationInfo) list.get(i);
			value = "";
			// The first main-area column whose table column name matches relationColumn, ignoring
			// case, supplies the value; with no match the value stays blank and no link is made.
			for (j = 0; j < bill.mainArea.columns.length; j++) {
				if (bill.mainArea.columns[j].tableColName
						.equalsIgnoreCase(entry.relationColumn)) {
					value = bill.mainArea.columns[j].value;
					break;
				}
			}
			if (!WebUtil.isBlank(value)) {

				// Each link sits in its own table cell, and the record value is HTML-escaped
				// before it goes into the attribute.
				html += "<td nowrap><a href='/emadmin/jsp/common/detail.jsp?modul_id="
						+ entry.moduleId
						+ "&id="
						+ escapeHtml(value)
						+ "' class=\"bill_list_menu_link\">"
						+ entry.title + "</a>&nbsp;&nbsp;</td>";
			}
		}

		return html;
	}

	// 在列表页面，显示上一层记录的信息
	public static String buildRelationLinksForList(ListModel model)
			throws Exception {
		String html = "";
		TableRelationInfo entry;
		int i, j;
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1"))
			loadRelations();
		else if (relations.size() == 0)
			loadRelations();
		String value = "";
		ArrayList list = relations;
		for (i = 0; list != null && i < list.size(); i++) {
			entry = (TableRelationInfo) list.get(i);
			value = "";
			// List items are searched the same way as bill columns, and the first match wins.
			for (j = 0; j < model.listItems.size(); j++) {
				if (((ListItem) model.listItems.get(j)).columnName
						.equalsIgnoreCase(entry.relationColumn)) {
					value = ((ListItem) model.listItems.get(j)).value;
					break;
				}
			}
			if (!WebUtil.isBlank(value)) {

				html += "<a href='/emadmin/jsp/common/detail.jsp?modul_id="
						+ entry.moduleId + "&id=" + escapeHtml(value)
						+ "' class=\"bill_list_menu_link\">" + entry.title
						+ "</a>&nbsp;&nbsp;";
			}
		}

		return html;
	}

	// 删除时判断是否已经在其它地方被引用
	public static void checkNotReferenced(BillTemplate bill, String value)
			throws Exception {
		// With no bill or a blank key there is nothing to check, so the delete goes ahead.
		if (bill == null || WebUtil.isBlank(value))
			return;

		TableRelationInfo entry;
		String sql;
		int i, j;
		String[] plain = null;
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1"))
			loadRelations();
		else if (relations.size() == 0)
			loadRelations();
		String ownerTable = bill.mainArea.tableName;
		String targetKey;
		ArrayList list = relations;
		for (i = 0; list != null && i < list.size(); i++) {
			entry = (TableRelationInfo) list.get(i);
			// Only relations owned by the bill's main table are checked.
			if (!entry.tableName.equalsIgnoreCase(ownerTable))
				continue;

			for (j = 0; j < entry.listIds.length; j++) {
				targetKey = MasterSubLinkCache.findTargetKey(ownerTable,
						entry.listIds[j]);

				// 标记为 "1" 的目标表不做检查
				if (targetKey.equalsIgnoreCase("1"))
					continue;

				// A probe for one row whose relation column equals the quote-escaped value; the
				// first hit throws with the target table's display name and ends the loop.
				sql = "select top 1 " + entry.relationColumn + " from "
						+ entry.listIds[j] + " where " + entry.relationColumn
						+ " = '" + WebUtil.escapeSqlQuote(value) + "'";
				plain = SqlQuery.queryRows(sql);
				if (plain != null && plain.length > 0) {
					TableDefinition def = TableMetaUtil
							.getTableInfo(entry.listIds[j]);
					String error = " 此记录在["
							+ def.displayName
							+ "]中已经启用，不能删除，您可以把这条记录“禁用”。如果您仍要删除本记录，请先删除["
							+ def.displayName + "]中对应的信息！";
					throw new Exception(error);
				}
			}
		}
	}

}
